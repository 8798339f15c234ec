/*
 * Builds a content provider authority by suffixing the app's package name.
 */
package com.hw.hanvonpentech;

import android.content.Context;

public class ProviderUtils {
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".imagepicker.provider";
    }
}
