/*
 * Stand-in for the pen SDK's scan listener (the maker's SDK is not served).
 */
package com.minobex.mydigitalpen;

import com.minobex.blepenlib.data.BleDevice;

import java.util.List;

public interface PenScanListener {

    void onDeviceFound(BleDevice bleDevice);

    void onScanFinished(List<BleDevice> list);

    void onError(String error);
}
