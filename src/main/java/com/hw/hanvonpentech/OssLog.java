package com.hw.hanvonpentech;

import android.util.Log;

/**
 * Log of the upload client; silent until enableLog is called.
 */
public class OssLog {
    private static final String TAG = "OSS";
    private static volatile boolean enabled = false;

    public static void enableLog() {
        enabled = true;
    }

    public static void logDebug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }
}
