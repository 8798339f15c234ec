/*
 * Stand-in for the FastBle-like BLE library that the pen code names (no registry serves it):
 * a small working replacement over Android's BLE API, with only the members the code calls.
 */
package com.hw.hanvonpentech;

import android.util.Log;

public class BleLog {

    private static final String TAG = "BleLog";

    public static void logVerbose(String message) {
        Log.v(TAG, message);
    }
}
