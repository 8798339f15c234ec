/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

/** Outcome of BleManager.setNotifyCallback and the notified values, on the main thread. */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
