/*
 * Stand-in for OpenCV's Android loader (the Android build's natives can't run here): it loads
 * the natives that org.openpnp:opencv ships for this machine.
 */
package org.opencv.android;

public class OpenCVLoader {

    /**
     * Loads OpenCV's natives; true when they are loaded.
     */
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
}
