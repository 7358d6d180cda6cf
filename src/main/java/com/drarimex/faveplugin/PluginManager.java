/*
 * Bridges Unity to one or two Bluetooth LE modules. initBLE checks permission, the Bluetooth
 * adapter and, on Android 10 and later, location services. It then opens a list dialog that a
 * beacon scan fills, and tapping a row connects to that device. Connection changes and sensor
 * readings arrive in bleConnectionCallback, are turned into JSON by UNITYSendManager and are
 * pushed to Unity. currentProcess picks slot "1P" or "2P". With type 2, the first slot becoming
 * ready starts a new scan for the second. mKeys and mBLEs hold the current scan results behind
 * mScanListAdapter, and mHandler runs the UI work, the resend timer and the timeout.
 */
package com.drarimex.faveplugin;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarimex.faveplugin.bluetooth.BLEManager;
import com.drarimex.faveplugin.bluetooth.Utils;
import com.drarimex.faveplugin.bluetooth.callbacks.BLEConnectionCallback;
import com.drarimex.faveplugin.bluetooth.callbacks.BLEStatusChangeListener;
import com.drarimex.faveplugin.bluetooth.callbacks.BeaconCallback;
import com.drarimex.faveplugin.bluetooth.model.Beacon;
import com.drarimex.faveplugin.dialog.DialogButtonCallback;
import com.drarimex.faveplugin.dialog.DialogList;
import com.drarimex.faveplugin.dialog.DialogMessage;
import com.drarimex.faveplugin.dialog.DialogProgress;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; its constructor builds the BLEManager with
 * UnityPlayer.currentActivity as it is at the first call, so an activity must exist by then.
 */
public class PluginManager {

    static String TAG = "PLUGIN_L";

    DialogMessage mMessageDialog;

    BLEManager mManager;

    private static PluginManager mInstance;

    /**
     * Slot ids indexed by currentProcess: index 0 is the first module and 1 the second. The same
     * strings serve as BLEManager connection ids and as the "id" field sent to Unity.
     */
    String ids[] = {
            "1P","2P",
    };

    /**
     * Slot being set up: initBLE sets it to 0, and it becomes 1 when the flow moves to the second
     * module. Any value outside 0..1 makes getCurrentId and scanBLEModule throw
     * ArrayIndexOutOfBoundsException, because ids has two entries.
     */
    int currentProcess;

    DialogProgress mProgressDialog;
    DialogList mScanListDialog;

    /**
     * Hex text converted to bytes by Utils.hexStringToByteArray and written to the device once on
     * STATUS_CONNECTED and then again by retry.
     */
    String pass = "46565f50415353313233360a";
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the instance, so every
     * post and delayed runnable here runs on that thread; the first getInstance call needs a
     * thread with a Looper.
     */
    Handler mHandler = new Handler();

    // Keeps resending the pass every second until the connection is completed or fails
    Runnable retry = new Runnable() {
        @Override
        public void run() {
            // Each run reposts itself, so the resend continues until removeCallbacks(retry) runs
            // in the READY branch or the other-status branch.
            mManager.send(tempId,Utils.hexStringToByteArray(pass));
            mHandler.postDelayed(retry,1000);
        }
    };

    /**
     * Id of the device being connected; set when a list row is tapped and again on
     * STATUS_CONNECTED, and read by retry and connectFailed.
     */
    String tempId;

    /**
     * Milliseconds from tapping a row to connectFailed, so 50000 gives 50 s unless a READY or
     * other non-connected status cancels it first.
     */
    int CONNECT_TIMEOUT = 50000;
    /**
     * On timeout this drops the pending link and closes the progress dialog. It then reports
     * STATUS_FAILED under getCurrentId(), which is the slot of currentProcess.
     */
    Runnable connectFailed = new Runnable() {
        @Override
        public void run() {
            mManager.disconnectDevice(tempId);
            if(mProgressDialog!=null){
                mProgressDialog.dismiss();
            }
            try {
                UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(getCurrentId(),BLEConnectionCallback.STATUS_FAILED));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * List updates are posted to mHandler so the dialog and adapter change on the handler's
     * thread, whatever thread delivers the scan result.
     */
    BeaconCallback scanCallback = new BeaconCallback() {
        @Override
        public void onBeaconScanResult(int state, Bundle data) {

            switch (state){
                // Denied or unable: the raw state goes to Unity as a status message and the list
                // closes; no rows are added.
                case RESULT_DENIED:
                case RESULT_NOT_ABLE:
                    try {
                        UNITYSendManager.sendMessage(UNITYSendManager.getBLEStatus(state));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(mScanListDialog != null){
                        mScanListDialog.dismiss();
                    }

                    break;
                case RESULT_DISCOVERY_START:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mScanListDialog != null){
                                mScanListDialog.setProgressVisible(true);
                            }
                        }
                    });
                    break;

                case RESULT_DISCOVERY_STOP:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mScanListDialog != null){
                                mScanListDialog.setProgressVisible(false);
                            }
                        }
                    });
                    break;
                // Keeps only named devices whose name contains FV1 to FV4 and whose address is not
                // yet listed, so repeated advertisements from one address add a single row. mKeys
                // fixes the row order and mBLEs maps each address to its Beacon.
                case RESULT_DATA:
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            Beacon ble = data.getParcelable(DATA_KEY_BLE);
                            String name = ble.getDevice().getName();
                            if (name != null) {
                                if((name.contains("FV1") || name.contains("FV2") || name.contains("FV3") || name.contains("FV4")) && !mBLEs.containsKey(ble.getAddr())) {
                                    mKeys.add(ble.getAddr());
                                    mBLEs.put(ble.getAddr(),ble);
                                    if(mScanListAdapter !=null){
                                        mScanListAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    });

                    break;
            }

        }
    };

    /**
     * Both callback forms share the same transitions: CONNECTED starts the pass handshake, READY
     * finishes a slot, and any other status ends the attempt.
     */
    BLEConnectionCallback bleConnectionCallback = new BLEConnectionCallback() {
        // Hold the first module's uuid and name in the type-2 flow until the second module is
        // ready, for getBLEResult3; they are not cleared between runs.
        String tempUUID = "";
        String tempName = "";

        @Override
        public void onConnectionChange(String id, int status) {
            Log.d(TAG, "onConnectionChange id : "+id+"  status : "+status);
            // The pass is sent once at once, and retry takes over one second later, resending
            // every second until READY or another status arrives.
            if(status == STATUS_CONNECTED){
                tempId = id;
                mManager.send(tempId,Utils.hexStringToByteArray(pass));
                mHandler.postDelayed(retry,1000);
            }else if(status == STATUS_READY){

                mHandler.removeCallbacks(retry);
                mHandler.removeCallbacks(connectFailed);
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }

                // At slot 0 with type 2, Unity gets no message yet; the flow moves to slot 1 and
                // scans again. Every other case reports READY for id.
                if(currentProcess == 0){
                    if(mType == 2){
                        currentProcess = 1;
                        scanBLEModule();
                    }else{
                        try {
                            UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(id,status));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(id,status));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                if(getCurrentId().equals(id)){

                }
                // Any other status, such as a disconnect or a failure, stops both timers, closes
                // the progress dialog and forwards the raw status for id.
                mHandler.removeCallbacks(connectFailed);
                mHandler.removeCallbacks(retry);
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }
                try {
                    UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(id,status));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onConnectionChange2(String id, int status, String uuid, String name) {
            Log.d(TAG, "onConnectionChange id : "+id+"  status : "+status);
            if(status == STATUS_CONNECTED){
                tempId = id;
                mManager.send(tempId,Utils.hexStringToByteArray(pass));
                mHandler.postDelayed(retry,1000);
            }else if(status == STATUS_READY){
                mHandler.removeCallbacks(retry);
                mHandler.removeCallbacks(connectFailed);
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }
                if(currentProcess == 0){
                    if(mType == 2){
                        tempUUID = uuid;
                        tempName = name;
                        currentProcess = 1;
                        scanBLEModule();
                    }else{
                        try {
                            UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult2(id,status,uuid,name));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }else{
                    try {
                        // tempUUID and tempName come from slot 0, while uuid and name belong to
                        // slot 1, which has just become ready.
                        UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult3(id,status,tempUUID,uuid,tempName,name));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                if(getCurrentId().equals(id)){

                }
                mHandler.removeCallbacks(connectFailed);
                mHandler.removeCallbacks(retry);
                if(mProgressDialog!=null){
                    mProgressDialog.dismiss();
                }
                try {
                    UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(id,status));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Expected payload: <prefix>_<roll>/<pitch>/<battery>/<temp>
        @Override
        public void onDataReceived(String id, String data) {
            // Anything not split into exactly two parts by "_", or into four "/" fields, or with a
            // non-numeric field, is dropped without a message to Unity.
            String info[] = data.split("_");
            if(info.length==2){
                String values[] = info[1].split("/");
                if(values.length==4){
                    double roll, pitch;
                    int battery, temp;
                    try {
                        roll = Double.valueOf(values[0]);
                        pitch = Double.valueOf(values[1]);
                        // Only the integer fields have spaces stripped, so " 8 5" becomes 85;
                        // Double.valueOf ignores leading and trailing whitespace by itself.
                        battery = Integer.valueOf(values[2].trim().replace(" ",""));
                        temp = Integer.valueOf(values[3].trim().replace(" ",""));
                    } catch (NumberFormatException e) {
                        return;
                    }

                    // Shifts and scales the raw value: 1500 becomes (1500-1000)/1000 = 0.5, 1000
                    // becomes 0, and 0 becomes -1.
                    roll = (roll - 1000)/1000;
                    pitch = (pitch - 1000)/1000;

                    try {
                        UNITYSendManager.sendMessage(UNITYSendManager.getBLEData(id,roll,pitch,battery,temp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Registered between onResume and onPause. Only STATE_OFF acts: it stops the scan and reports
     * the adapter state to Unity; other states are ignored.
     */
    BLEStatusChangeListener mStatusChaser = new BLEStatusChangeListener() {
        @Override
        public void onBLEStatusChange(int status) {
            if(status == BluetoothAdapter.STATE_OFF){
                mManager.stopBeaconScan();
                try {
                    UNITYSendManager.sendMessage(UNITYSendManager.getBLEStatus(status));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Row i maps to the address mKeys.get(i), and mBLEs gives the Beacon for that address, so both
     * collections must change together.
     */
    BaseAdapter mScanListAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mKeys.size();
        }

        @Override
        public Object getItem(int i) {
            return mKeys.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            Beacon ble = mBLEs.get(getItem(i));

            view = LayoutInflater.from(UnityPlayer.currentActivity).inflate(R.layout.view_main_item, null);
            TextView title = view.findViewById(R.id.title);
            TextView sub = view.findViewById(R.id.sub);

            String name = ble.getDevice().getName();

            // A null name or the literal text "null" shows a fixed placeholder title; the subtitle
            // is the device address.
            title.setText( (name == null || name.equals("null")) ? "알수 없음" : name);
            sub.setText(ble.getAddr());

            return view;
        }
    };

    ArrayList<String> mKeys;
    HashMap<String, Beacon> mBLEs;


    /**
     * Closes any progress dialog still showing before creating a new one, so the field only
     * references the latest dialog.
     */
    private void showProgressDialog() {
        if(mProgressDialog!=null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }

        mProgressDialog = new DialogProgress(UnityPlayer.currentActivity);
        mProgressDialog.show();
    }

    private PluginManager(){
        mManager = new BLEManager(UnityPlayer.currentActivity);
        mManager.setConnectionCallback(bleConnectionCallback);
        mManager.setBeaconScanCallback(scanCallback);
        mKeys = new ArrayList<>();
        mBLEs = new HashMap<>();
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static PluginManager getInstance() {
        if(mInstance == null){
            mInstance = new PluginManager();
        }
        Log.d(TAG, "[getInstance]");
        return mInstance;
    }

    /**
     * onResume and onPause are meant to be called in pairs, so mStatusChaser is registered only
     * while the activity is in the foreground.
     */
    public void onResume(){
        mManager.chaseStatus(UnityPlayer.currentActivity,mStatusChaser);
    }

    public void onPause(){
        mManager.stopChaseStatus(UnityPlayer.currentActivity);
    }

    public void disconnect(String id){
        Log.d(TAG, "[disconnect] id : "+ id);
        mManager.disconnectDevice(id);
    }

    /**
     * While a message dialog is showing, new requests are dropped rather than queued.
     */
    public void showMessageDialog(String title, String description){
        if(mMessageDialog!=null && mMessageDialog.isShowing()){
            return;
        }
        mMessageDialog = new DialogMessage(UnityPlayer.currentActivity,false);
        mMessageDialog.setTitle(title);
        mMessageDialog.setMessage(description);
        mMessageDialog.show();
    }


    private String getCurrentId(){
        return ids[currentProcess];
    }

    int mType = -1;
    /**
     * Entry point from Unity: stores type and restarts at slot 0. With type 2 the callbacks
     * continue to slot 1 after slot 0 is ready; other types finish after slot 0.
     */
    public void initBLE(int type) {
        Log.d(TAG, "[initBLE] type : "+ type);
        mType = type;
        currentProcess = 0;
        scanBLEModule();
    }

    private void scanBLEModule(){

        // Results are cleared before the checks, so a failed check still leaves the list empty.
        mKeys.clear();
        mBLEs.clear();

        if(!Utils.isGranted(UnityPlayer.currentActivity)){
            // Asks for permission with request code 200 and returns without scanning.
            mManager.requestPermission(UnityPlayer.currentActivity,200);
            return;
        }

        if(!Utils.checkBLEFunction(mManager.getAdapter())){
            DialogMessage msg = new DialogMessage(UnityPlayer.currentActivity, false);
            msg.setTitle(UnityPlayer.currentActivity.getString(R.string.confirm));
            msg.setMessage(UnityPlayer.currentActivity.getString(R.string.turn_on));
            msg.show();
            return;
        }

        // Location services are checked only on API 29 (Q) and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if(!Utils.checkGPSFunction(UnityPlayer.currentActivity)){
                DialogMessage msg = new DialogMessage(UnityPlayer.currentActivity, false);
                msg.setTitle(UnityPlayer.currentActivity.getString(R.string.confirm));
                msg.setMessage(UnityPlayer.currentActivity.getString(R.string.turn_on_gps));
                msg.show();
                return;
            }
        }

        String id = ids[currentProcess];
        // For a slot that is already connected, type 1 at slot 0, or any type at slot 1, reports
        // READY at once with no dialog. Any other type at slot 0 moves to slot 1 and recurses, at
        // most one level, because currentProcess is then 1.
        if(mManager.isConnected(id)){
            Log.d(TAG, "[scanBLEModule] already connected");
            if((mType == 1 && currentProcess == 0) || currentProcess ==1){
                try {
                    UNITYSendManager.sendMessage(UNITYSendManager.getBLEResult(id,BLEConnectionCallback.STATUS_READY));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return;
            }else if(currentProcess == 0){
                Log.d(TAG, "[scanBLEModule] start next module connect");
                currentProcess = 1;
                scanBLEModule();
                return;
            }

        }


        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // The dialog is built on mHandler's thread, and the scan starts only after it is
                // shown, so results fill a visible list.
                mScanListDialog = new DialogList(UnityPlayer.currentActivity);
                mScanListDialog.setTitle(id+ UnityPlayer.currentActivity.getString(R.string.module_list));
                mScanListDialog.setAdapter(mScanListAdapter);
                mScanListDialog.setButtonListener(new DialogButtonCallback() {
                    @Override
                    public void onButtonClicked(int button, int index) {
                        // Any button stops the scan. Only button 2 connects to the row at index;
                        // the other buttons just close the dialog.
                        mManager.stopBeaconScan();
                        if (button == 2) {
                            tempId = (currentProcess == 1) ? "2P" : "1P";
                            String addr = mKeys.get(index);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                // Service, notify and write UUID strings handed to BLEManager
                                // under these keys for the connection.
                                jsonObject.put("service","0000fff0-0000-1000-8000-00805f9b34fb");
                                jsonObject.put("notify","0000fff1-0000-1000-8000-00805f9b34fb");
                                jsonObject.put("write", "0000fff2-0000-1000-8000-00805f9b34fb");
                                mManager.connectToDevice(tempId, mBLEs.get(addr).getDevice(),jsonObject);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            showProgressDialog();
                            // The timeout starts together with the progress dialog; a READY or
                            // other status removes it.
                            mHandler.postDelayed(connectFailed,CONNECT_TIMEOUT);
                        }
                        mScanListDialog.dismiss();
                    }
                });

                mScanListDialog.show();

                mManager.startBeaconScan();
            }
        });
    }
}
