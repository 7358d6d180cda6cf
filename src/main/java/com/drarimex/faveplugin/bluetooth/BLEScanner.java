/*
 * Runs a Bluetooth device scan and reports each device found to one BeaconCallback as a result
 * code plus a Bundle. start checks permission and adapter availability, then stops any earlier
 * scan. On Lollipop and later it then runs classic discovery, through DiscoveryReceiver, alongside
 * an LE scan fed to mScanCallback; on older releases it runs only an LE scan fed to
 * mLEScanCallback. Both LE callbacks keep a device only when its record's UUID is in mScanUUID (or
 * that list is empty) and its name contains scanFilter (or the filter is empty). A timer posted to
 * handler, or a direct call, runs stop, which tears down each path and clears isScan.
 */
package com.drarimex.faveplugin.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.drarimex.faveplugin.bluetooth.callbacks.BeaconCallback;
import com.drarimex.faveplugin.bluetooth.model.Beacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class BLEScanner {
    private static final String TAG = "BLEScanner_L";

    /**
     * Turns classic discovery broadcasts into the same callback results as the LE scan; it is
     * registered only while a scan runs on Lollipop and later.
     */
    private class DiscoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                if(mCallback != null)
                    mCallback.onBeaconScanResult(BeaconCallback.RESULT_DISCOVERY_START, null);

                Log.d(TAG, "DISCOVERY START");

                // When discovery starts, every bonded device is reported at once as RESULT_DATA,
                // whether or not it is in range, with a fixed RSSI of 100 and a null raw record.
                Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();

                for(BluetoothDevice btd : pairedDevices){
                    Log.d(TAG, "DEVICE BONDED :: [onScanResult] mac : " + btd.getAddress() + " [NAME : " + btd.getName() + "]");

                    if(mCallback != null) {
                        Log.d(TAG, "DEVICE SCAN SERVICE :: [onScanResult] mac : " + btd.getAddress() + " [NAME : " + btd.getName() + "]");

                        Beacon ble = new Beacon(btd.getAddress(), btd, 100, null);
                        Bundle b = new Bundle();
                        b.putParcelable(BeaconCallback.DATA_KEY_BLE, ble);
                        b.putInt(BeaconCallback.DATA_KEY_RSSI, 100);

                        mCallback.onBeaconScanResult(BeaconCallback.RESULT_DATA, b);
                    }
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if(mCallback != null)
                    mCallback.onBeaconScanResult(BeaconCallback.RESULT_DISCOVERY_STOP, null);
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Found devices carry no advertisement record here, so they skip the UUID and name
                // filters and are reported with RSSI 100.
                BluetoothDevice btd = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                if(mCallback != null) {
                    Log.d(TAG, "DEVICE SCAN SERVICE :: [onScanResult] mac : " + btd.getAddress() + " [NAME : " + btd.getName() + "]");

                    Beacon ble = new Beacon(btd.getAddress(), btd, 100, null);
                    Bundle b = new Bundle();
                    b.putParcelable(BeaconCallback.DATA_KEY_BLE, ble);
                    b.putInt(BeaconCallback.DATA_KEY_RSSI, 100);

                    mCallback.onBeaconScanResult(BeaconCallback.RESULT_DATA, b);
                }

            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            // Each batched result goes through the same filter as a single one, passing -1 as the
            // callback type, which onScanResult only hands to super.
            for(ScanResult result : results){
                onScanResult(-1, result);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            // The UUID is taken from the raw advertisement bytes by Utils.getUUID and compared as
            // a string against mScanUUID.
            String uuid = Utils.getUUID(result.getScanRecord().getBytes());
            Log.d(TAG, "BEACCON SCAN SERVICE :: [onScanResult] [uuid : " + uuid + "]  mac : "+result.getDevice().getAddress()+" [NAME : "+result.getDevice().getName()+"]");

            String deviceName = result.getDevice().getName();

            // True when no name filter is set; otherwise the device needs a non-null name
            // containing scanFilter, so with filter "Tag" a device named "MyTag1" passes and an
            // unnamed one fails.
            boolean nameFilter = (scanFilter.length() > 0 && (deviceName == null || !deviceName.contains(scanFilter))) ? false : true;

            // An empty mScanUUID accepts every UUID; without a callback the result is dropped.
            if (
                (mScanUUID.contains(uuid) || mScanUUID.size() == 0 ) &&
                        nameFilter &&
                        mCallback != null
                    ) {

                Beacon ble = new Beacon(result.getDevice().getAddress(), result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                Bundle b = new Bundle();
                b.putParcelable(BeaconCallback.DATA_KEY_BLE, ble);
                b.putInt(BeaconCallback.DATA_KEY_RSSI, result.getRssi());

                mCallback.onBeaconScanResult(BeaconCallback.RESULT_DATA, b);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d(TAG, "BEACCON SCAN SERVICE :: [onScanFailed] errorCode : "+errorCode);

            // A failed scan reaches the callback as RESULT_ERROR, with the platform error code
            // under DATA_KEY_CODE.
            if(mCallback != null) {
                Bundle b = new Bundle();
                b.putInt(BeaconCallback.DATA_KEY_CODE, errorCode);
                mCallback.onBeaconScanResult(BeaconCallback.RESULT_ERROR, b);
            }
        }
    };

    /**
     * Receives LE results before Lollipop and applies the same UUID and name rules as
     * onScanResult, taking the RSSI and record bytes straight from its arguments.
     */
    private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String uuid = Utils.getUUID(scanRecord);

            String deviceName = device.getName();

            boolean nameFilter = (scanFilter.length() > 0 && (deviceName == null || !deviceName.contains(scanFilter))) ? false : true;

            if (
                    (mScanUUID.contains(uuid) || mScanUUID.size() == 0 ) &&
                    nameFilter &&
                    mCallback != null
            ) {

                Beacon ble = new Beacon(device.getAddress(), device, rssi, scanRecord);
                Bundle b = new Bundle();
                b.putParcelable(BeaconCallback.DATA_KEY_BLE, ble);
                b.putInt(BeaconCallback.DATA_KEY_RSSI, rssi);

                mCallback.onBeaconScanResult(BeaconCallback.RESULT_DATA, b);
            }
        }
    };

    Context mContext;
    BeaconCallback mCallback;

    BluetoothAdapter mAdapter;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    BluetoothLeScanner mScanner;

    /**
     * Wanted UUID strings; an empty list means no UUID filtering. setScanUUID keeps the caller's
     * list itself, so later edits to that list change the filtering.
     */
    ArrayList<String> mScanUUID;

    /**
     * isEnable records whether the adapter, and on Lollipop and later its LE scanner, was present
     * when last set; start does not read it and asks Utils.checkBLEFunction instead.
     */
    boolean isEnable, isScan;

    /**
     * Empty means no name filtering.
     */
    String scanFilter = "";

    /**
     * Created with no Looper argument, so it binds to the constructing thread's Looper, which then
     * runs the timed stop.
     */
    Handler handler = new Handler();

    Runnable stopProcess = new Runnable() {
        @Override
        public void run() {
            stop();
        }
    };

    DiscoveryReceiver mReceiver = new DiscoveryReceiver();

    /**
     * Swaps in a new adapter and recomputes isEnable with the same rules as the constructor; on
     * Lollipop and later a null LE scanner makes it return false.
     */
    public boolean setAdapter(BluetoothAdapter adapter) {
        mAdapter = adapter;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mAdapter != null)
                mScanner = mAdapter.getBluetoothLeScanner();

            if(mAdapter == null || mScanner == null){
                isEnable = false;
            } else {
                isEnable = true;
            }

        } else {
            if(mAdapter == null){
                isEnable = false;
            } else {
                isEnable = true;
            }
        }

        return isEnable;
    }

    public BLEScanner(Context context, BluetoothAdapter adapter){
        mContext = context;
        isScan = false;
        isEnable = false;

        mAdapter = adapter;
        mScanUUID = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mAdapter != null) {
                mScanner = mAdapter.getBluetoothLeScanner();
            }

            if(mAdapter == null || mScanner == null){
                isEnable = false;
            } else {
                isEnable = true;
            }

        } else {
            if(mAdapter == null){
                isEnable = false;
            } else {
                isEnable = true;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanSettings getScanSettings() {
        ScanSettings.Builder settings = new ScanSettings.Builder();

        // A 1000 ms report delay lets the platform hold results and deliver them in batches, and
        // low-latency mode scans at the highest duty cycle.
        settings.setReportDelay(1000);
        settings.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        return settings.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private List<ScanFilter> getScanFilter() {

        // An empty filter list lets the platform report every advertisement, so the UUID and name
        // checks in mScanCallback decide what reaches the callback.
        List<ScanFilter> list = new ArrayList<ScanFilter>();


        return list;
    }

    public void setCallback(BeaconCallback callback){
        mCallback = callback;
    }

    public boolean isScan() {
        return isScan;
    }

    public void setScanNameFilter(String filter) {
        scanFilter = filter;
    }

    public void setScanUUID(@NonNull ArrayList<String> uuids){
        mScanUUID = uuids;
    }

    /**
     * time is in milliseconds, and 0 leaves the scan running until stop is called. A failed check
     * reports RESULT_DENIED or RESULT_NOT_ABLE and starts nothing.
     */
    public void start(int time){
        if(!Utils.isGranted(mContext)){ //permission
            Log.d(TAG, "permission deined");
            if(mCallback != null)
                mCallback.onBeaconScanResult(BeaconCallback.RESULT_DENIED, null);
            return;
        }

        if(!Utils.checkBLEFunction(mAdapter)){ //bluetooth availability
            Log.d(TAG, "bluetooth function disabled");
            if(mCallback != null)
                mCallback.onBeaconScanResult(BeaconCallback.RESULT_NOT_ABLE, null);
            return;
        }

        // Ends any earlier scan and removes its pending timer first, so an older timer cannot end
        // this scan early.
        stop();

        Log.d(TAG, "START SCAN");

        isScan = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Register for discovery broadcasts
            try {
                // Unregistering first keeps the same receiver from being registered twice; the
                // exception raised when it is not registered is ignored.
                mContext.unregisterReceiver(mReceiver);
            } catch(Exception e){}

            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            mContext.registerReceiver(mReceiver, filter);

            // Classic discovery and the LE scan run side by side, so one device may be reported by
            // both paths.
            mAdapter.startDiscovery();
            mScanner.startScan(getScanFilter(), getScanSettings(), mScanCallback);

        } else {
            mAdapter.startLeScan(mLEScanCallback);
        }

        if(time != 0)
            handler.postDelayed(stopProcess, time);
    }

    /**
     * Also called from the delayed stopProcess, which it removes so that it can't stop a later scan.
     * Each step is wrapped or guarded so it can run when nothing is active.
     */
    public void stop(){
        Log.d(TAG, "stop beacon scan");
        handler.removeCallbacks(stopProcess);

        mAdapter.stopLeScan(mLEScanCallback);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            try {
                mContext.unregisterReceiver(mReceiver);
            } catch(Exception e){}


            // The receiver is already unregistered at this point, so the DISCOVERY_FINISHED
            // broadcast from this cancel does not reach the callback.
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }

            try {
                mScanner.stopScan(mScanCallback);
            }catch (Exception e) {}


        } else {
            mAdapter.stopLeScan(mLEScanCallback);
        }

        isScan = false;
    }

}
