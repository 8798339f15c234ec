package com.hw.hanvonpentech;

import com.minobex.blepenlib.data.BleDevice;

public interface BleDeviceListener {

    void onDeviceReady(BleDevice device);

    void onDeviceChanged(BleDevice device);
}
