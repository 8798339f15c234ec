package com.hw.hanvonpentech;

import com.minobex.blepenlib.data.PenCoordinate;

/**
 * What PenStreamManager reports for the pen bound with bindPen; called on the main thread.
 */
public interface PenCallback {

    void onConnectResult(boolean success, String message);

    /**
     * Called for each point on the main thread, so handling must stay short.
     */
    void onPenData(PenCoordinate coordinate);

    void onMemoryInfo(int battery, int memory, int offlineDataLength);

    void onDeviceInfo(String hardwareVersion, String firmwareVersion, String serialNumber);

    void onPenTime(long time);

    void onPenStatus(int status);
}
