/*
 * Bundles an opened Camera with its id, facing and orientation so they can be passed around
 * together.
 */
package com.hw.hanvonpentech;

import android.hardware.Camera;

/**
 * Immutable bundle of an opened Camera with its id, facing and orientation, all fixed at
 * construction.
 */
public final class CameraHolder {

    private final Camera camera;
  private final CameraFacing facing;
    private final int orientation;
  private final int cameraId;

    public CameraHolder(int cameraId, Camera camera, CameraFacing facing, int orientation) {
    this.cameraId = cameraId;
        this.camera = camera;
        this.facing = facing;
        this.orientation = orientation;
    }

    public Camera getCamera() {
        return camera;
    }

    public CameraFacing getFacing() {
        return facing;
    }

    public int getOrientation() {
    return orientation;
    }

    /**
     * For id 1 and orientation 90 the text begins with "Camera #1 : " and ends with the facing
     * followed by ",90".
     */
    @Override
    public String toString() {
    return "Camera #" + cameraId + " : " + facing + ',' + orientation;
    }
}
