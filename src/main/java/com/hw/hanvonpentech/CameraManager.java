package com.hw.hanvonpentech;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Opens the back camera through CameraFactory, shows its preview on the scan screen's surface and
 * takes one picture after autofocus for each capture request.
 */
public final class CameraManager implements CameraStateProvider {

    private final Context context;
    private final CameraConfigManager configManager;
    private final CapturePictureCallback pictureCallback;
    // Volatile for isReady, which FocusController calls from its own threads without the lock.
    private volatile CameraHolder camera;
    private FocusController focusController;
    private boolean initialized;
    private volatile boolean previewing;

    public CameraManager(Context context) {
        this.context = context;
        this.configManager = new CameraConfigManager();
        this.pictureCallback = new CapturePictureCallback();
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        CameraHolder theCamera = camera;
        if (theCamera == null) {
            theCamera = CameraFactory.openCamera(CameraFactory.ANY_CAMERA);
            if (theCamera == null) {
                throw new IOException("No camera to open");
            }
            camera = theCamera;
        }
        // The preview size is chosen once per manager; after close and reopen the first choice is
        // reused.
        if (!initialized) {
            initialized = true;
            configManager.initFromCameraParameters(theCamera);
        }
        // Applied on every call, so a camera opened again gets the same settings.
        configManager.setDesiredCameraParameters(theCamera);
        theCamera.getCamera().setPreviewDisplay(holder);
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void closeDriver() {
        // Only releases the camera; previewing and focusController are left as they are.
        if (camera != null) {
            camera.getCamera().release();
            camera = null;
        }
    }

    /**
     * A picture stops the preview, so each capture starts it again with a new FocusController.
     */
    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.getCamera().startPreview();
            previewing = true;
            focusController = new FocusController(context, this, camera.getCamera());
            focusController.setPictureCallback(pictureCallback);
        }
    }

    public synchronized void stopPreview() {
        // Cleared first, so a picture still on its way after this reaches no handler.
        pictureCallback.setHandler(null, 0);
        if (focusController != null) {
            focusController.stopAutoFocus();
            focusController = null;
        }
        if (camera != null && previewing) {
            camera.getCamera().stopPreview();
            previewing = false;
        }
    }

    /**
     * The next picture, taken after autofocus, goes to handler as message with its JPEG bytes.
     */
    public synchronized void requestCapture(Handler handler, int message) {
        // Without a running preview there is no FocusController, and the request is dropped
        // without notice.
        if (focusController != null) {
            pictureCallback.setHandler(handler, message);
            focusController.pendingCapture = true;
            focusController.requestAutoFocus();
        }
    }

    /**
     * Called without the lock; camera and previewing are volatile so other threads see current
     * values.
     */
    @Override
    public boolean isReady() {
        return camera != null && previewing;
    }
}
