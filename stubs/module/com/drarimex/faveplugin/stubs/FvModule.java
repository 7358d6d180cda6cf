/*
 * Stand-in for an FV motion module, a device that can't be had here, on Robolectric's Bluetooth
 * shadows. It advertises to the running LE scan, takes a GATT connection, serves the fff0 service
 * (notify fff1 with its 0x2902 descriptor, write fff2), compares what is written to it with its
 * pass and, once it has the pass, sends the readings it is given as notifications
 * <name>_<roll>/<pitch>/<battery>/<temp>. Like a real module it answers later, on the main looper,
 * never from inside the call that it answers.
 */
package com.drarimex.faveplugin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class FvModule {
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final String PASS = "46565f50415353313233360a";

    /** The service it serves; another UUID makes a module without the fff0 service. */
    public UUID service = SERVICE;
    /** The iBeacon proximity UUID it advertises, or null for none. */
    public String beaconUuid;
    /** What was written to it, each write in hex. */
    public final List<String> written = new ArrayList<>();

    final String name;
    final BluetoothDevice device;
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayDeque<String> readings = new ArrayDeque<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;
    boolean hasPass;

    public FvModule(String name, String address) {
        this.name = name;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sends one advertisement, as a batch, to every running LE scan. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record()), -60, SystemClock.elapsedRealtimeNanos());
        handler.post(() -> {
            for (ScanCallback scan : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
                scan.onBatchScanResults(List.of(result));
            }
        });
    }

    /** A reading to send; it goes out once the module has the pass. */
    public void send(int roll, int pitch, int battery, int temp) {
        readings.add(name + "_" + roll + "/" + pitch + "/" + battery + "/" + temp);
        handler.post(this::notifyReadings);
    }

    /** The link drops; what the module had not yet answered is lost. */
    public void drop() {
        handler.removeCallbacksAndMessages(null);
        answer(gatt, app, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Tells the app of the link's state later; like Android, it tells a closed GATT nothing. */
    void answer(BluetoothGatt link, BluetoothGattCallback callback, int state) {
        handler.post(() -> {
            if (!shadowOf(link).isClosed()) callback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, state);
        });
    }

    void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        hasPass = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService served = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        served.addCharacteristic(notify);
        served.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(served);
        shadow.allowCharacteristicNotification(notify);
        // The shadow reports each write to the app's callback; the module listens in to read it.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                String hex = HexFormat.of().formatHex(characteristic.getValue());
                handler.post(() -> received(hex));
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        answer(gatt, app, BluetoothProfile.STATE_CONNECTED);
    }

    void received(String hex) {
        written.add(hex);
        if (hex.equals(PASS)) {
            hasPass = true;
            notifyReadings();
        }
    }

    void notifyReadings() {
        while (hasPass && !shadowOf(gatt).isClosed() && !readings.isEmpty()) {
            notify.setValue(readings.poll());
            app.onCharacteristicChanged(gatt, notify);
        }
    }

    byte[] record() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{2, 0x01, 0x06});
        out.write(name.length() + 1);
        out.write(0x09);
        out.writeBytes(name.getBytes());
        if (beaconUuid != null) {
            out.writeBytes(HexFormat.of().parseHex("1aff4c000215" + beaconUuid.replace("-", "") + "00010001c5"));
        }
        return out.toByteArray();
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
