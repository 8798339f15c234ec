/*
 * Stand-in for the object-storage (OSS) SDK that FileUpload drives (no registry serves it): a small
 * working client with only the members the code calls; it does a signed OSS V1 PUT.
 */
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
