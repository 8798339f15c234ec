package com.hw.hanvonpentech;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands the JPEG of a taken picture to the handler that asked for it, once.
 */
public final class CapturePictureCallback implements Camera.PictureCallback {

    private Handler handler;
    private int messageId;

    public void setHandler(Handler handler, int messageId) {
        this.handler = handler;
        this.messageId = messageId;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        Handler handler = this.handler;
        if (handler != null) {
            handler.obtainMessage(messageId, data).sendToTarget();
            // Cleared after one delivery, so a further picture without a new setHandler call
            // reaches no handler.
            this.handler = null;
        }
    }
}
