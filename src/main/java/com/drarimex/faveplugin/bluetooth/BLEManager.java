/*
 * Keeps one BLEConnector per device key in mConnections and sits between the connectors and the
 * app. It registers itself as each connector's callback, removes a key when a -1 or -2 code
 * arrives, and relays every event to mConnectionCallback. It also wraps a BLEScanner for beacon
 * scans and a broadcast receiver that reports when the adapter turns on or off.
 * setConnectionCallback should be called before any connection work, because disconnectDevice uses
 * that callback without a null check.
 */
package com.drarimex.faveplugin.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.drarimex.faveplugin.bluetooth.callbacks.BLEConnectionCallback;
import com.drarimex.faveplugin.bluetooth.callbacks.BLEStatusChangeListener;
import com.drarimex.faveplugin.bluetooth.callbacks.BeaconCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BLEManager implements BLEConnectionCallback {
    Context mContext;
    BluetoothManager mManager;
    BluetoothAdapter mAdapter;
    BLEScanner mScanner;
    /**
     * Keyed by the string passed to connectToDevice, which each connector also passes back in its
     * callbacks; this lets onConnectionChange remove the right entry.
     */
    HashMap<String, BLEConnector> mConnections;

    BLEConnectionCallback mConnectionCallback;

    @SuppressLint("ServiceCast")
    public BLEManager(Context context) {
        this.mContext = context;

        // The scanner is built once here, with the adapter taken from the system BluetoothManager.
        mManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = mManager.getAdapter();
        mScanner = new BLEScanner(mContext, mAdapter);

        mConnections = new HashMap<>();
    }

    public BluetoothAdapter getAdapter() {
        return mAdapter;
    }


    //사용자에 허가를 받기 위한 메소드
    public void requestPermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23 (M), so older versions request nothing.
            // The result goes to the Activity's onRequestPermissionsResult with requestCode.
            activity.requestPermissions(Utils.permissions, requestCode);
        }
    }

    BLEStatusChangeListener mChangeListener;
    BroadcastReceiver mOnOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                if (mChangeListener != null) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    // Only the settled ON and OFF states are forwarded. TURNING_ON, TURNING_OFF
                    // and the -1 default for a missing extra are ignored.
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        mChangeListener.onBLEStatusChange(state);
                    }
                }
            }
        }
    };

    //블루투스 켜짐 꺼짐 상태를 확인하기 위한 메소드
    public void chaseStatus(Context context, BLEStatusChangeListener listener) {
        this.mChangeListener = listener;
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // The same receiver instance is registered each time, so stopChaseStatus must be called
        // with this context to unregister it.
        context.registerReceiver(mOnOffReceiver, filter);
    }

    //블루투스 켜짐 꺼짐 상태를 멈추기 위한 메소드
    public void stopChaseStatus(Context context) {
        try {
            // unregisterReceiver throws when the receiver is not registered; catching the
            // exception lets stop be called repeatedly without failing.
            context.unregisterReceiver(mOnOffReceiver);
        } catch (Exception e) {

        }
    }

    //디바이스와 연결하기 위한 메소드 (uuid : 연결하려는 blemac, device : 해당 디바이스, json : 연결하려는 디바이스의 서비스,노티피, 특성 uuid)
    public void connectToDevice(String uuid, BluetoothDevice device, JSONObject json) throws JSONException {

        //이미 해당 맥주소에 대해 연결작업을 한다면 해당 연결작업을 제거 한다.
        if (mConnections.containsKey(uuid)) {
            // Any existing connector for the key is torn down first, so each key has at most one
            // connector. Its -1 callback also removes the key and reaches mConnectionCallback.
            BLEConnector existing = mConnections.get(uuid);
            if (existing != null) {
                existing.disconnect();
            }
            mConnections.remove(uuid);
        }

        //connector 생성
        BLEConnector connector = new BLEConnector(uuid, device, mAdapter);
        connector.setCallback(this);//콜백 설정
        // getString throws JSONException if "service", "write" or "notify" is missing, and
        // UUID.fromString throws on a malformed value; either one stops the method before the new
        // connector is stored.
        connector.setUUIDService(json.getString("service"));
        connector.setUUIDWrite(json.getString("write"));
        connector.setUUIDNotify(json.getString("notify"));

        //connect
        connector.connect(mContext);

        // Stored only after connect() has started the attempt.
        mConnections.put(uuid, connector);//연결용 HashMap 에 추가
    }

    //디바이스 연결 해제를 위한 메소드
    public void disconnectDevice(String uuid){
        Log.d(TAG,"[disconnectDevice] id : " + uuid );


        if(!mConnections.containsKey(uuid)){//만약 해쉬맵에서 해당 id를 가진 connector 갯체가 없다면
            Log.d(TAG,"[disconnectDevice] doesnt contain id" );
            // An unknown key is still reported as disconnected (-1), so the caller's state
            // updates; this throws if mConnectionCallback was never set.
            mConnectionCallback.onConnectionChange(uuid,STATUS_DISCONNECT);//강제로 연결 해제 콜백 호출
            return;
        }
        mConnections.get(uuid).disconnect();//해당 맥주소에 대한 디바이스와 연결 해제
    }

    //연결 상태 확인용 메소드
    public boolean isConnected(String uuid){
        if(mConnections.containsKey(uuid)){
            BLEConnector connector = mConnections.get(uuid);
            // A connector that is present but not yet connected, for example one still connecting,
            // is torn down here. This check therefore cancels pending attempts.
            if(connector.isConnected()) return true;//이미 해당 맥주소의 디바이스와 연결되어있다면 true 반환
            connector.disconnect();//아니라면 강제 연결 해제
        }
        return false;
    }

    public String getDeviceAddr(String uuid){
        if(mConnections.containsKey(uuid)){
            BLEConnector connector = mConnections.get(uuid);
            return connector.getAddr();
        }
        return "";
    }
    //연결 상태 콜배등 연결과 관련된 콜백을 대행해주기 위한 메소드
    public void setConnectionCallback(BLEConnectionCallback callback){
        this.mConnectionCallback=callback;
    }

    //데이터 송신 메소드
    public void send(String uuid, String data){
        if(mConnections.containsKey(uuid) && mConnections.get(uuid)!=null) {
            mConnections.get(uuid).sendData(data);
        }
    }

    //데이터 송신 메소드
    public void send(String uuid, byte[] data){
        if(mConnections.containsKey(uuid) && mConnections.get(uuid)!=null) {
            mConnections.get(uuid).sendData(data);
        }
    }

    //스캔 콜백 설정을 위한 메소드
    public void setBeaconScanCallback(BeaconCallback callback){
        mScanner.setCallback(callback);
    }

    //스캔을 원하는 UUID 등록 메소드
    public void setScanUUID(ArrayList uuids){
        mScanner.setScanUUID(uuids);
    }
    //비콘 스캔 시작을 위한 메소드
    public void startBeaconScan(){
        //스캔 설정이 되어 있지 않다면
        if(!mScanner.isEnable && !mScanner.setAdapter(mAdapter)){
            // Code 20 with a null result is sent when the scanner is not enabled and setAdapter
            // fails. mScanner.mCallback is used without a guard, so setBeaconScanCallback must be
            // called first.
            mScanner.mCallback.onBeaconScanResult(BeaconCallback.RESULT_NOT_ABLE,null);
            return;
        }
        if(mScanner.isScan()) return;
        // 1200000 ms is 20 minutes. A scan that is already running is left alone rather than
        // restarted.
        mScanner.start(1200000);//20분 동안 스캔
    }

    //비콘 스캔 중단 메소드
    public void stopBeaconScan(){
        if(!mScanner.isScan()) return;
        mScanner.stop();
    }

    //콜백 이후 과정
    @Override
    public void onConnectionChange(String id, int status) {
        // Codes -1 and -2 end a connection, so the key is removed from mConnections before the
        // event is relayed; other codes leave the entry in place.
        if(status==STATUS_FAILED || status==STATUS_DISCONNECT){
            if(mConnections.containsKey(id)){
                mConnections.remove(id);
            }
        }
        if(mConnectionCallback!=null) mConnectionCallback.onConnectionChange(id,status);
    }

    //콜백 이후 수신 받은 데이터 뷰에 전달하기 위한 과정
    @Override
    public void onDataReceived(String id, String data) {
        if (mConnectionCallback != null) {
            mConnectionCallback.onDataReceived(id, data);
        }
    }

    @Override
    public void onConnectionChange2(String id, int status, String uuid, String name) {
        // Same map handling as onConnectionChange. The connector uses this variant with code 2 to
        // pass the device address and name, which arrive as uuid and name.
        if(status==STATUS_FAILED || status==STATUS_DISCONNECT){
            if(mConnections.containsKey(id)){
                mConnections.remove(id);
            }
        }
        if(mConnectionCallback!=null) mConnectionCallback.onConnectionChange2(id,status,uuid,name);
    }

    String TAG = "BLEMANAGER_L";
    String iOSUUID = "CF85CF40-8EE5-2B3C-B15F-C7104C0D389B";
}
