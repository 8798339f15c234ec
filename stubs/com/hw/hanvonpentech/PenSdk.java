/*
 * Stand-in for the note pen's SDK (no registry serves it): only the init that NoteBoardPlugin calls.
 */
package com.hw.hanvonpentech;

import android.app.Activity;
import android.content.Context;

/**
 * Entry of the note pen's SDK. NoteBoardPlugin initialises it with the activity that opens the
 * note board; it keeps only the application context, so no activity is retained.
 */
public class PenSdk {

    private static Context appContext;

    public static void init(Activity activity) {
        appContext = activity.getApplicationContext();
    }
}
