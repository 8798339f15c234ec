/*
 * Wraps one SharedPreferences file for reading, writing and removing strings, reached through a
 * lazily created shared instance.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static final String PREFS_NAME = "test";
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    private static PrefsStore instance;

    /**
     * The prefs and editor fields are static, so building another PrefsStore rebinds them for
     * every existing instance too.
     */
    public PrefsStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, 0);
        editor = prefs.edit();
    }

    public static PrefsStore getInstance(Context context) {
        if (instance == null)
            instance = new PrefsStore(context);
        return instance;
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return prefs.getString(key, "");
    }

    public void putString(String key, String value) {
        editor.putString(key, value);
        // commit writes the change synchronously before returning.
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }
}
