package com.drarimex.faveplugin.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.util.Arrays;

/**
 * Permission, adapter and location checks, and the byte helpers the scanner and connector use.
 */
public class Utils {

    /**
     * What a BLE scan asks the user for: location always, and the Bluetooth scan and connect
     * permissions from Android 12 on.
     */
    public static final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
            : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * True when every permission is granted; runtime permissions exist only from Android 6.
     */
    public static boolean isGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public static boolean checkBLEFunction(BluetoothAdapter adapter) {
        return adapter != null && adapter.isEnabled();
    }

    public static boolean checkGPSFunction(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static String byteArrayToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The iBeacon proximity UUID of a raw advertisement: the 16 bytes after the manufacturer data
     * 4C 00 02 15, written upper case with dashes. Empty when the advertisement has none.
     */
    public static String getUUID(byte[] raw) {
        if (raw == null) return "";
        // The advertisement is a run of [length][type][data] structures; 0xFF is manufacturer data.
        for (int i = 0; i + 1 < raw.length && raw[i] != 0; i += (raw[i] & 0xff) + 1) {
            int end = i + 1 + (raw[i] & 0xff);
            if ((raw[i + 1] & 0xff) == 0xff && end <= raw.length && end - i >= 22
                    && raw[i + 2] == 0x4C && raw[i + 3] == 0x00 && raw[i + 4] == 0x02 && raw[i + 5] == 0x15) {
                String hex = byteArrayToHex(Arrays.copyOfRange(raw, i + 6, i + 22)).toUpperCase();
                return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                        + hex.substring(16, 20) + "-" + hex.substring(20);
            }
        }
        return "";
    }
}
