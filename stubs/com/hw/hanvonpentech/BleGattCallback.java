/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

import android.bluetooth.BluetoothGatt;

import com.minobex.blepenlib.data.BleDevice;

/** Outcome of BleManager.connectDevice, on the main thread. */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
