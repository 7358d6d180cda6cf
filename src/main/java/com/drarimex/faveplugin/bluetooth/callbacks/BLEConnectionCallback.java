/*
 * Callback contract for a Bluetooth connection, carrying received data and status changes; the
 * negative status values mark failure and disconnection.
 */
package com.drarimex.faveplugin.bluetooth.callbacks;

public interface BLEConnectionCallback {
    int STATUS_CONNECTING = 0;
    int STATUS_CONNECTED  = 1;
    int STATUS_READY      = 2;

    int STATUS_INVALID    = 3;
    int STATUS_CHECKPASS  = 4;


    int STATUS_FAILED     = -2;
    int STATUS_DISCONNECT = -1;

    void onDataReceived(String id, String data);
    void onConnectionChange(String id, int status);
    void onConnectionChange2(String id, int status, String uuid, String name);
}
