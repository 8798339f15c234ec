/*
 * Runs barcode decoding on its own looper thread. The constructor builds a hint map listing the
 * barcode formats to accept, and run() creates a DecodeHandler with those hints on this thread.
 * getHandler() blocks on a one-shot latch until run() has published the handler, so the thread
 * must be started before the handler is requested, or the caller waits indefinitely.
 */
package com.hw.hanvonpentech;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.milera.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class DecodeThread extends Thread {

    public static final String BARCODE_BITMAP = "barcode_bitmap";
    public static final int ONE_D_MODE = 0x100;
    public static final int QR_MODE = 0X200;
    public static final int ALL_MODE = 0x300;

    private final CaptureActivity activity;
    private final Map<DecodeHintType, Object> decodeHints;
    private Handler handler;
    private final CountDownLatch handlerReady;

    public DecodeThread(CaptureActivity activity, int decodeMode) {

        this.activity = activity;
        handlerReady = new CountDownLatch(1);
        decodeHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        Collection<BarcodeFormat> decodeFormats = new ArrayList<BarcodeFormat>();

        // AZTEC and PDF_417 are added for every mode; an unrecognised decodeMode adds only these
        // two formats.
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.AZTEC));
        decodeFormats.addAll(EnumSet.of(BarcodeFormat.PDF_417));  //二维码

        switch (decodeMode) {
            case ONE_D_MODE:
                decodeFormats.addAll(BarcodeFormatSets.getOneDFormats());
                break;
            case QR_MODE:
                //二维码
                decodeFormats.addAll(BarcodeFormatSets.getQrCodeFormats());
                break;
            case ALL_MODE:
                decodeFormats.addAll(BarcodeFormatSets.getOneDFormats());
                decodeFormats.addAll(BarcodeFormatSets.getQrCodeFormats());
                break;
        }

        decodeHints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);

    }

    public Handler getHandler() {
        try {
            // An interrupt ends the wait early, and the returned handler may then still be null.
            handlerReady.await();
        } catch (InterruptedException ie) {
        }
        return handler;
    }

    @Override
    public void run() {
        Looper.prepare();
        // The handler must be created after Looper.prepare() so it binds to this thread's looper,
        // and countDown() must come before loop() because loop() does not return until the looper
        // quits.
        handler = new DecodeHandler(activity, decodeHints);
        handlerReady.countDown();
        Looper.loop();
    }

}
