package com.hw.hanvonpentech;

import android.hardware.Camera;

/**
 * Immutable bundle of an opened Camera with its id, facing config and orientation, all fixed at
 * construction.
 */
public final class CameraHolder {

    private final Camera camera;
  private final CameraFacing config;
    private final int orientation;
  private final int cameraId;

    public CameraHolder(int cameraId, Camera camera, CameraFacing cameraConfig, int orientation) {
    this.cameraId = cameraId;
        this.camera = camera;
        this.config = cameraConfig;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getConfig() {
        return config;
    }

    public int getOrientation() {
    return orientation;
    }

    @Override
    public String toString() {
    return "Camera #" + cameraId + " : " + config + ',' + orientation;
    }
}
