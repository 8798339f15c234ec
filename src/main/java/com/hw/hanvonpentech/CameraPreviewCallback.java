/*
 * Hands one preview frame to a handler. After setHandler, the next frame that arrives with a known
 * camera resolution is sent as a message carrying width, height and the raw bytes. The handler is
 * then dropped, so each further frame needs another setHandler call.
 */
package com.hw.hanvonpentech;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public class CameraPreviewCallback implements Camera.PreviewCallback {

  private static final String TAG = CameraPreviewCallback.class.getSimpleName();
  private final CameraConfigManager configManager;
  private Handler handler;
  private int messageId;

  public CameraPreviewCallback(CameraConfigManager configManager) {
    this.configManager = configManager;
  }

  public void setHandler(Handler handler, int messageId) {
    this.handler = handler;
    this.messageId = messageId;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = this.configManager.getCameraResolution();
    // Reading the field once means the check and the send use the same handler.
    Handler handler = this.handler;
    if (cameraResolution != null && handler != null) {
      Message message = handler.obtainMessage(this.messageId, cameraResolution.x,
          cameraResolution.y, data);
      message.sendToTarget();
      // The callback is one-shot: later frames are ignored until setHandler is called again.
      this.handler = null;
    }
  }
}
