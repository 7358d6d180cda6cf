/*
 * Checks BLEScanner's name filter on its own. With the filter set to FV and a scan started, two
 * modules advertise and only the one whose name contains FV reaches the callback.
 */
package com.drarimex.faveplugin.bluetooth;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.drarimex.faveplugin.PluginTest;
import com.drarimex.faveplugin.bluetooth.callbacks.BeaconCallback;
import com.drarimex.faveplugin.bluetooth.model.Beacon;
import com.drarimex.faveplugin.stubs.FvModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BLEScannerTest extends PluginTest {

    @Test
    public void theNameFilterKeepsNamesThatHoldIt() {
        List<String> found = new ArrayList<>();
        BLEScanner scanner = new BLEScanner(activity, BluetoothAdapter.getDefaultAdapter());
        scanner.setCallback(new BeaconCallback() {
            @Override
            public void onBeaconScanResult(int result, Bundle data) {
                // Records device names rather than addresses, so the assertion shows the filter's
                // effect directly.
                if (result == RESULT_DATA) found.add(((Beacon) data.getParcelable(DATA_KEY_BLE)).getDevice().getName());
            }
        });
        scanner.setScanNameFilter("FV");
        scanner.start(0);
        new FvModule("FV1-0001", "00:11:22:33:44:01").advertise();
        new FvModule("HR-0002", "00:11:22:33:44:02").advertise();
        // Advertisements are posted to the looper, so nothing arrives until idle runs.
        idle();
        assertEquals(List.of("FV1-0001"), found);
    }
}
