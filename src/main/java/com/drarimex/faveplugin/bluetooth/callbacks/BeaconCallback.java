/*
 * Result codes and Bundle keys shared with BLEScanner: RESULT_DATA carries a Beacon under "ble"
 * plus its RSSI, and RESULT_ERROR carries an error code.
 */
package com.drarimex.faveplugin.bluetooth.callbacks;

import android.os.Bundle;

/**
 * Beacon Scan Callback
 */
public interface BeaconCallback {
    int RESULT_DENIED = 10;
    int RESULT_NOT_ABLE = 20;
    int RESULT_DATA = 30;
    int RESULT_DISCOVERY_START = 40;
    int RESULT_DISCOVERY_STOP = 50;
    int RESULT_ERROR = -10;

    String DATA_KEY_RSSI = "rssi";
    String DATA_KEY_BLE = "ble";
    String DATA_KEY_CODE = "code";

    void onBeaconScanResult(int result, Bundle data);
}
