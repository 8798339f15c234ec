/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

/** Outcome of BleManager.writeData, on the main thread. */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
