package com.hw.hanvonpentech;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.milera.iasnative.entity.Result;
import com.milera.iasnative.scan.ScanActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the scan screen's capture loop: a picture after autofocus (101 with its JPEG), recognised
 * away from the main thread by a new AnswerCardRecognizer with the screen's extras ssk, host and
 * from, then 102 (failed: show the hint and capture again) or 103 (succeeded: hand the result on;
 * the next capture waits for 105).
 */
public final class CaptureHandler extends Handler {

    public static final int DECODE = 101;
    public static final int DECODE_FAILED = 102;
    public static final int DECODE_SUCCEEDED = 103;
    public static final int RESTART_PREVIEW = 105;

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    /**
     * One thread, so pictures are recognised one at a time, in arrival order.
     */
    private final ExecutorService recognizeExecutor = Executors.newSingleThreadExecutor();
    private final String ssk;
    private final String host;
    private final int from;
    private volatile boolean running = true;

    public CaptureHandler(ScanActivity activity, CameraManager cameraManager) {
        this.activity = activity;
        this.cameraManager = cameraManager;
        Intent intent = activity.getIntent();
        ssk = intent.getStringExtra("ssk");
        host = intent.getStringExtra("host");
        // Falls back to AnswerCardRecognizer.BELONG_CLASSROOM when the extra is absent.
        from = intent.getIntExtra("from", AnswerCardRecognizer.BELONG_CLASSROOM);
        // The camera must be open by now; otherwise startPreview does nothing and no capture is
        // requested.
        restartCapture();
    }

    private void restartCapture() {
        // Stop, then start, gives a new FocusController and clears any earlier picture handler.
        cameraManager.stopPreview();
        cameraManager.startPreview();
        cameraManager.requestCapture(this, DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        // Once stopped, every message is dropped, including the result of a recognition that ends
        // later.
        if (!running) {
            return;
        }
        switch (message.what) {
            case DECODE:
                final byte[] jpeg = (byte[]) message.obj;
                recognizeExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // A new recognizer for each picture, so nothing carries over from one card
                        // to the next.
                        AnswerCardRecognizer recognizer = new AnswerCardRecognizer(new BarcodeDecoder(), null,
                                ssk, host, from, new ActivityHolder(activity));
                        Result result = recognizer.recognizeFromBytes(jpeg);
                        // Status 0 counts as success, any other as failure. The message goes back
                        // to this handler's thread, where the activity is called.
                        obtainMessage(result.status == 0 ? DECODE_SUCCEEDED : DECODE_FAILED, result).sendToTarget();
                    }
                });
                break;
            case DECODE_FAILED:
                activity.onRecognitionFailed((Result) message.obj);
                restartCapture();
                break;
            case DECODE_SUCCEEDED:
                activity.onRecognitionSuccess((Result) message.obj);
                // No restart here; capturing resumes only on RESTART_PREVIEW.
                break;
            case RESTART_PREVIEW:
                restartCapture();
                break;
        }
    }

    /**
     * Stops the capture loop; a recognition still running is dropped when it ends.
     */
    public void quitSynchronously() {
        running = false;
        // shutdown lets a running recognition finish; the running check drops its result.
        recognizeExecutor.shutdown();
        cameraManager.stopPreview();
        removeCallbacksAndMessages(null);
    }
}
