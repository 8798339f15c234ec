/*
 * Sets the window's status bar to the given colour scaled towards black. Each channel is
 * multiplied by 1 - alpha/255: alpha 0 keeps the colour, 255 gives black, and a channel of 200
 * with alpha 100 becomes 121.
 */
package com.hw.hanvonpentech;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar; alpha (0-255) darkens the colour towards black.
 */
public class StatusBarUtils {

    public static void setColor(Activity activity, int color, int alpha) {
        float keep = 1 - alpha / 255f;
        int shaded = Color.rgb((int) (Color.red(color) * keep), (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
        Window window = activity.getWindow();
        // setStatusBarColor only has an effect once translucency is cleared and the window draws
        // the system bar backgrounds.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(shaded);
    }
}
