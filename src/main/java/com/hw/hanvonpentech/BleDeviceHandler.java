/*
 * Abstract base for BLE pen device handlers: subclasses must handle readiness; device changes are
 * ignored by default.
 */
package com.hw.hanvonpentech;

import com.minobex.blepenlib.data.BleDevice;

public abstract class BleDeviceHandler extends BleCallback implements BleDeviceListener {

    public abstract void onDeviceReady(BleDevice device);

    public void onDeviceChanged(BleDevice device) {

    }
}
