/*
 * Stand-in for the pen SDK's data class (the maker's SDK is not served): a BLE device found by a
 * scan, as the pen code uses it. Its device number is the advertised name, e.g. "TD-602-12345".
 */
package com.minobex.blepenlib.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

public class BleDevice implements Parcelable {

    private final BluetoothDevice device;
    private final String name;

    public BleDevice(BluetoothDevice device) {
        this(device, device.getName());
    }

    private BleDevice(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public String getMac() {
        return device.getAddress();
    }

    public String getKey() {
        return name + getMac();
    }

    public String getDeviceNumber() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeString(name);
    }

    public static final Creator<BleDevice> CREATOR = new Creator<BleDevice>() {
        @Override
        public BleDevice createFromParcel(Parcel source) {
            BluetoothDevice device = source.readParcelable(BluetoothDevice.class.getClassLoader());
            return new BleDevice(device, source.readString());
        }

        @Override
        public BleDevice[] newArray(int size) {
            return new BleDevice[size];
        }
    };
}
