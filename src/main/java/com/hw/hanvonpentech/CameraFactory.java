package com.hw.hanvonpentech;

import android.hardware.Camera;

public final class CameraFactory {
    private static final String TAG = CameraFactory.class.getSimpleName();

    public static final int ANY_CAMERA = -1;

    private CameraFactory() {
    }

    /**
     * Returns null when the device has no cameras or no camera with the given id. A negative id,
     * such as ANY_CAMERA, selects the first back-facing camera.
     */
    public static CameraHolder openCamera(int cameraId) {
        int cameraCount = Camera.getNumberOfCameras();
        if (cameraCount == 0) {
            return null;
        }

        Camera camera = null;
        Camera.CameraInfo info = null;

        boolean cameraSpecified = cameraId >= 0;
        int index = cameraId;
        if (!cameraSpecified) {
            // look for the first back-facing camera
            for (index = 0; index < cameraCount; index++) {
                info = new Camera.CameraInfo();
                Camera.getCameraInfo(index, info);
                // The facing value is used as an ordinal, so the CameraFacing order must match
                // Camera's facing constants.
                if (CameraFacing.values()[info.facing] == CameraFacing.BACK) {
                    break;
                }
            }
        } else if (cameraId < cameraCount) {
            info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
        }

        if (index < cameraCount) {
            camera = Camera.open(index);
        } else {
            if (cameraSpecified) {
                camera = null;
            } else {
                // With no back-facing camera, camera 0 is opened, and index and info are reloaded so
                // the returned id, facing and orientation describe it.
                index = 0;
                camera = Camera.open(0);
                info = new Camera.CameraInfo();
                Camera.getCameraInfo(0, info);
            }
        }

        return camera == null ? null : new CameraHolder(index, camera, CameraFacing.values()[info
                .facing], info.orientation);
    }
}
