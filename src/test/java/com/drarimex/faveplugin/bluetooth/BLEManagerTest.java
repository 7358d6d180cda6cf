/*
 * Tests BLEManager without PluginManager. Connection changes are recorded as "slot status" strings
 * and beacon results as addresses, while FvModule devices answer the GATT calls on the main
 * looper. The connect helper hands BLEManager, as JSON, the fff0 service with its fff1 notify and
 * fff2 write characteristics.
 */
package com.drarimex.faveplugin.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.drarimex.faveplugin.PluginTest;
import com.drarimex.faveplugin.bluetooth.callbacks.BLEConnectionCallback;
import com.drarimex.faveplugin.bluetooth.callbacks.BeaconCallback;
import com.drarimex.faveplugin.bluetooth.model.Beacon;
import com.drarimex.faveplugin.stubs.FvModule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class BLEManagerTest extends PluginTest {
    static final String A1 = "00:11:22:33:44:01";
    static final String A2 = "00:11:22:33:44:02";

    BLEManager manager;
    final List<String> events = new ArrayList<>();
    final List<String> found = new ArrayList<>();

    @Before
    public void setUp() {
        manager = new BLEManager(activity);
        manager.setConnectionCallback(new BLEConnectionCallback() {
            @Override
            public void onDataReceived(String address, String data) {
            }

            @Override
            public void onConnectionChange(String address, int status) {
                // The first argument is the slot id given to connectToDevice, such as 1P, so
                // events read like "1P -1".
                events.add(address + " " + status);
            }

            @Override
            public void onConnectionChange2(String address, int status, String serviceId, String characteristicId) {
            }
        });
        manager.setBeaconScanCallback(new BeaconCallback() {
            @Override
            public void onBeaconScanResult(int result, Bundle data) {
                // Only RESULT_DATA carries a Beacon; other result codes are ignored.
                if (result == RESULT_DATA) found.add(((Beacon) data.getParcelable(DATA_KEY_BLE)).getAddr());
            }
        });
    }

    void connect(String id, String address) throws Exception {
        JSONObject json = new JSONObject();
        // The keys service, notify and write name the same UUIDs that FvModule serves.
        json.put("service", "0000fff0-0000-1000-8000-00805f9b34fb");
        json.put("notify", "0000fff1-0000-1000-8000-00805f9b34fb");
        json.put("write", "0000fff2-0000-1000-8000-00805f9b34fb");
        manager.connectToDevice(id, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), json);
    }

    @Test
    public void isConnectedTearsDownALinkStillConnecting() throws Exception {
        new FvModule("FV1-0001", A1);
        connect("1P", A1);
        // isConnected is asked before the module's queued answer has run. It returns false and
        // ends the half-made link: after idle the only event is -1, since the module tells a
        // closed GATT nothing.
        assertFalse(manager.isConnected("1P"));
        idle();
        assertEquals(List.of("1P -1"), events);
        assertFalse(manager.isConnected("1P"));
    }

    @Test
    public void aLinkedModuleGivesItsAddressAndTakesText() throws Exception {
        FvModule module = new FvModule("FV1-0001", A1);
        connect("1P", A1);
        idle();
        // Here the link counts as soon as the looper has run, with no reading needed; an unknown
        // slot gives an empty address.
        assertTrue(manager.isConnected("1P"));
        assertEquals(A1, manager.getDeviceAddr("1P"));
        assertEquals("", manager.getDeviceAddr("2P"));

        manager.send("1P", "hello");
        idle();
        // send writes the text's bytes to the module, which records each write as hex.
        assertEquals(List.of(Utils.byteArrayToHex("hello".getBytes())), module.written);
    }

    @Test
    public void setScanUUIDKeepsListedBeaconsOnly() {
        FvModule listed = new FvModule("FV1-0001", A1);
        listed.beaconUuid = "CF85CF40-8EE5-2B3C-B15F-C7104C0D389B";
        FvModule other = new FvModule("FV2-0002", A2);
        other.beaconUuid = "11111111-2222-3333-4444-555555555555";
        ArrayList<String> uuids = new ArrayList<>();
        uuids.add(manager.iOSUUID);
        // Only the module whose advertised UUID is on the scan list is reported; the other's
        // advertisement is dropped.
        manager.setScanUUID(uuids);
        manager.startBeaconScan();
        listed.advertise();
        other.advertise();
        idle();
        assertEquals(List.of(A1), found);
    }
}
