package com.milera.zxing.activity;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;

import com.hw.hanvonpentech.CameraManager;

/**
 * The barcode scan screen that DecodeThread and DecodeHandler decode preview frames for: its camera
 * (c), the crop rectangle of its scan frame (d) and the handler that takes the decode results (e).
 */
public class CaptureActivity extends Activity {

    private CameraManager cameraManager;
    private Rect cropRect;
    private Handler handler;

    public CameraManager c() {
        return cameraManager;
    }

    public Rect d() {
        return cropRect;
    }

    public Handler e() {
        return handler;
    }
}
