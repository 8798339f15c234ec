/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

/**
 * Receives the devices of the BLE scan that BleManager.setDataListener starts; onLeScan sees every
 * advertisement, onScanning each device once.
 */
public abstract class PenDataListener {

    public abstract void onScanStarted(boolean isActive);

    public void onLeScan(BleDevice device) {
    }

    public abstract void onScanning(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> allBleDevices);
}
