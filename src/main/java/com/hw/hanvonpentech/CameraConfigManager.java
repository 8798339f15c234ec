package com.hw.hanvonpentech;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.List;

/**
 * Chooses the preview size and sets the camera up for the portrait scan screen with autofocus.
 */
public final class CameraConfigManager {

    private Point cameraResolution;

    /**
     * Takes the largest supported preview size, or the camera's current one when it lists none.
     */
    void initFromCameraParameters(CameraHolder camera) {
        Camera.Parameters parameters = camera.getCamera().getParameters();
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Compared by pixel count, so 1920x1080 (2,073,600) beats 1600x1200 (1,920,000).
                // On a tie the size found first stays.
                if (size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
        }
        cameraResolution = new Point(best.width, best.height);
    }

    void setDesiredCameraParameters(CameraHolder camera) {
        Camera theCamera = camera.getCamera();
        Camera.Parameters parameters = theCamera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Autofocus is set only when the camera lists it; otherwise the focus mode is left as it
        // is.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        // Needs initFromCameraParameters first; cameraResolution is null until then.
        parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
        theCamera.setParameters(parameters);
        // The screen stays portrait, so the preview turns by the sensor's orientation.
        theCamera.setDisplayOrientation(camera.getOrientation());
    }
}
