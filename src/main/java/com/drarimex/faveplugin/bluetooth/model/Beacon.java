/*
 * Parcelable holder for one scanned device (its address, BluetoothDevice, signal strength and raw
 * advertisement bytes), so scan results can travel inside a Bundle.
 */
package com.drarimex.faveplugin.bluetooth.model;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class Beacon implements Parcelable{

    String addr;
    int rssi;
    BluetoothDevice device;
    byte raw[ ];

    public BluetoothDevice getDevice(){
        return device;
    }

    public String getAddr() {
        return addr;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getRaw() {
        return raw;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public Beacon(String addr, BluetoothDevice device, int rssi, byte[] raw){
        this.addr = addr;
        this.device = device;
        this.rssi = rssi;
        this.raw = raw;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (device, address, RSSI, bytes);
     * changing one order without the other breaks every unparcelled Beacon.
     */
    protected Beacon(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        addr = in.readString();
        rssi = in.readInt();
        raw = in.createByteArray();
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(addr);
        dest.writeInt(rssi);
        // A null raw array, as the scanner passes for discovered and bonded devices, is written as
        // null and read back as null by createByteArray.
        dest.writeByteArray(raw);
    }
}
