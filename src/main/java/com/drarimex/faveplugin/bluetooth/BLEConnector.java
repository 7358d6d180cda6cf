/*
 * Manages one GATT link to a single BLE device. connect() opens the session, and once the link is
 * up the GATT callback discovers services, looks up the write and notify characteristics by the
 * three configured UUIDs, and subscribes to notifications. Outcomes go to the
 * BLEConnectionCallback as integer codes keyed by id: 1 after subscribing, 2 on the first
 * notification, 3 on a setup failure, and -1 or -2 on a disconnect. The UUID setters and
 * setCallback must be called before connect(), because the callbacks use them without null checks.
 */
package com.drarimex.faveplugin.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.drarimex.faveplugin.bluetooth.callbacks.BLEConnectionCallback;

import java.util.Iterator;
import java.util.UUID;

public class BLEConnector {
    /**
     * The notify characteristic's configuration descriptor; onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE into it to turn on notifications from the peripheral.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID
            = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    BluetoothAdapter mAdapter;
    BluetoothDevice mDevice;
    BluetoothGatt mSession;
    BLEConnectionCallback mCallback;
    //상태 변수들
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    /**
     * Holds one of the STATE_* constants. connect() sets it to CONNECTING, the GATT callback sets
     * it to CONNECTED, and disconnect() sets it to DISCONNECTED; isConnected() reads it.
     */
    int mStatus;
    //연결을 위해 사용될 서비스의 UUID
    private UUID UUID_SERVICE = null;
    //값을 받아오기 위한 특성 UUID
    private UUID UUID_NOTIFY = null;

    String TAG="BLEConnector_L";

    //값을 보내기 위한 특성 UUID
    private UUID UUID_WRITE = null;

    /**
     * Filled only in onServicesDiscovered; sendData returns without writing while mWriteable is
     * null, so data sent before discovery finishes is dropped.
     */
    BluetoothGattCharacteristic mWriteable,mNotify;

    /**
     * id is the key the owner uses, and it is passed back in every callback. No GATT session
     * exists until connect() is called.
     */
    public BLEConnector(String id, BluetoothDevice device, BluetoothAdapter adapter){
        this.mDevice=device;
        this.mAdapter=adapter;
        this.id=id;
    }

    //특성에 변화가 생기는것을 받아오기 위한 콜백
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            //연결 상태 변화가 있을시
            if(newState==BluetoothProfile.STATE_CONNECTED){
                Log.d(TAG,"CONNECT SERVICE [onConnectionStateChange] STATE_CONNECTED");
                //연결이 완료되었다면
                mStatus=STATE_CONNECTED;//상태를 연결됨으로 만들고
                // Discovery finishes asynchronously in onServicesDiscovered; the characteristics
                // cannot be used before then.
                mSession.discoverServices();//서비스를 불러온다.
            }
            else if(newState==BluetoothProfile.STATE_DISCONNECTED){
                Log.d(TAG,"CONNECT SERVICE [onConnectionStateChange] STATE_DISCONNECTED");
                // disconnect() closes and nulls mSession, resets mStatus and sends its own -1
                // callback, so the code below is chosen by the state that held before it.
                int before = mStatus;
                disconnect();
                if(before==STATE_CONNECTED) mCallback.onConnectionChange(id,BLEConnectionCallback.STATUS_DISCONNECT);// 기존에 연결 중 이었다면 연결 해제 콜백
                else mCallback.onConnectionChange(id,BLEConnectionCallback.STATUS_FAILED); //아니면 연결 시도 중에 예기치 못하게 어플이 해제되었다는 콜백
                mStatus=STATE_DISCONNECTED;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.d(TAG,"CONNECT SERVICE [onServicesDiscovered]");
            // If any UUID setter was never called, setup stops here without a code 3; the owner
            // only gets disconnect()'s -1.
            if(UUID_SERVICE==null || UUID_NOTIFY ==null || UUID_WRITE==null){
                disconnect();
                return;
            }
            final BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if(service==null){//연결된 기기에 서비스가 작성되어 있지 않다면
                mCallback.onConnectionChange(id,BLEConnectionCallback.STATUS_INVALID);//연결 실패 콜백
                disconnect();//연결 해제
                return;
            }
            // Only logs every characteristic the service offers; the lookups below do not depend
            // on this loop.
            Iterator<BluetoothGattCharacteristic> itr = service.getCharacteristics().iterator();
            while(itr.hasNext()) {
                BluetoothGattCharacteristic characteristic = itr.next();
                Log.d(TAG,"FOUND CHARCTERISTICS uuid : " + characteristic.getUuid().toString());

            }
            mWriteable = service.getCharacteristic(UUID_WRITE);
            mNotify= service.getCharacteristic(UUID_NOTIFY);

            try {
                Log.d(TAG, "WRITE ABLE Characteristics : " + mWriteable);
                Log.d(TAG, "NOTIFY Characteristics : " + mNotify);
            }
            catch (Exception e){

            }


            // Both characteristics must exist on the service; if either is missing, code 3 is sent
            // and the link is torn down.
            if(mWriteable==null || mNotify==null){//만약 특성을 찾지 못했다면
                mCallback.onConnectionChange(id,BLEConnectionCallback.STATUS_INVALID);//실패 콜백 호출
                disconnect();//연결 해제
                return;
            }
            mSession.setCharacteristicNotification(mNotify, true);
            final BluetoothGattDescriptor descriptor = mNotify
                    .getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
            // descriptor is used without a null check, so the notify characteristic must carry the
            // configuration descriptor.
            boolean valueSet = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean descriptorWritten = gatt.writeDescriptor(descriptor);
            boolean notificationEnabled = gatt.setCharacteristicNotification(mNotify, true);
            // Success requires all three steps: the descriptor value is set, the descriptor write
            // is queued, and local notification is enabled. Any false result sends code 3 and
            // drops the link.
            if (notificationEnabled && descriptorWritten && valueSet) {
                Log.d(TAG, "Subscription to notifications successful");
                // Code 1 means the subscription was requested. writeDescriptor only queues the
                // write, and its result arrives in onDescriptorWrite, which only logs it.
                mCallback.onConnectionChange(id, BLEConnectionCallback.STATUS_CONNECTED);
            } else {
                mCallback.onConnectionChange(id, BLEConnectionCallback.STATUS_INVALID);
                mSession.disconnect();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(TAG,"[onDescriptorWrite]");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(TAG,"[onCharacteristicRead]");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG,"CONNECT SERVICE [onCharacteristicWrite] data : " + characteristic.getStringValue(0) + " COMPLETE");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // getStringValue(0) decodes the whole value from offset 0 as a string, so the owner
            // receives every payload as text.
            String data = characteristic.getStringValue(0);
            Log.d("[DATACHECK_L]", "[SEND FROM PLUGIN] [DATA + " + data + "]");
            // notified is reset in connect(), so the code 2 callback with the device address and
            // name fires once per connection, on the first notification.
            if(!notified){
                notified = true;
                mCallback.onConnectionChange2(id, BLEConnectionCallback.STATUS_READY, mDevice.getAddress() ,mDevice.getName());
            }
            if(notified){
                if(mCallback!=null)
                    mCallback.onDataReceived(id, data);
            }
        }
    };
    String id="";
    boolean notified=false;
    public void setCallback(BLEConnectionCallback callback){
        this.mCallback=callback;
    }

    public void setUUIDService(String uuid){
        this.UUID_SERVICE = UUID.fromString(uuid);
    }

    public void setUUIDNotify(String uuid){
        this.UUID_NOTIFY = UUID.fromString(uuid);
    }

    public void setUUIDWrite(String uuid){
        this.UUID_WRITE = UUID.fromString(uuid);
    }

    public void connect(Context context){
        notified = false;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            mSession =mDevice.connectGatt(context,false,mGattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        else{
            mSession = mDevice.connectGatt(context,false,mGattCallback);
        }
        mStatus=STATE_CONNECTING;//연결을 시작했다는 의미로 STATE_CONNECTING 으로 상태 변화
    }

    /**
     * mSession is used without a guard, so calling this before connect() or a second time throws.
     * Nulling mSession makes later send() calls return without writing.
     */
    public void disconnect(){
        Log.d(TAG,"CONNECT SERVICE [disconnect]");
        mSession.disconnect();
        mSession.close();
        mSession=null;

        mCallback.onConnectionChange(id,BLEConnectionCallback.STATUS_DISCONNECT);
        //연결 상태를 STATE_DISCONNECTED 초기화
        mStatus=STATE_DISCONNECTED;
    }

    public void sendData(byte[] data){
        if(mWriteable==null){
            return;
        }

        Log.d(TAG,"CONNECT SERVICE [sendData] data : "+ Utils.byteArrayToHex(data));
        // WRITE_TYPE_DEFAULT requests a write with a response; the completion is reported to
        // onCharacteristicWrite.
        mWriteable.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mWriteable.setValue(data);
        send(mWriteable);
    }

    public void sendData(String data){
        if(mWriteable==null){
            return;
        }

        Log.d(TAG,"CONNECT SERVICE [sendData] data : "+ data);
        mWriteable.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        mWriteable.setValue(data);
        send(mWriteable);
    }

    public boolean isConnected(){
        return mStatus==STATE_CONNECTED;
    }

    public String getAddr(){
        if(mDevice==null) return "";
        else{
            return mDevice.getAddress();
        }
    }

    /**
     * writeCharacteristic only queues one write; its result arrives in onCharacteristicWrite,
     * which just logs it.
     */
    private void send(BluetoothGattCharacteristic data){
        if (mSession == null) {
            return;
        }
        mSession.writeCharacteristic(data);
    }
}
