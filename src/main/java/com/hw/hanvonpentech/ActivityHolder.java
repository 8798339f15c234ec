package com.hw.hanvonpentech;

import android.app.Activity;

/**
 * Scan state of the activity that started a recognition.
 */
public class ActivityHolder implements ScanState {

    private Activity activity;

    /**
     * The activity is kept as given; reset never changes or drops it.
     */
    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity itself holds no recognition state, so nothing is cleared.
     */
    @Override
    public void reset() {
    }
}
