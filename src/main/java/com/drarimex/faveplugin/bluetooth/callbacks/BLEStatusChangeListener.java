/*
 * Receives an integer Bluetooth status through one onBLEStatusChange call.
 */
package com.drarimex.faveplugin.bluetooth.callbacks;

public interface BLEStatusChangeListener {
    void onBLEStatusChange(int status);
}
