package com.hw.hanvonpentech;

/**
 * Tells FocusController whether the camera can take a picture now.
 */
public interface CameraStateProvider {
    /**
     * May be called off the main thread, with no lock held.
     */
    boolean isReady();
}
