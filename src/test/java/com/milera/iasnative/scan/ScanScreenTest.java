/*
 * Runs the scan screen the way JavaScript drives it through IasPlugin, on Robolectric with a
 * shadow camera whose takePicture returns whatever JPEG the test stored in CardCamera.picture.
 * Before each test, camera 0 is registered as a back camera with autofocus modes, media playback
 * is given a fixed duration, and a course server and a new AppBridge are started. startScan checks
 * the intent sent by the plugin, builds ScanActivity from it and calls surfaceCreated on the
 * preview's holder, so most tests must call it first. Results and clicks are read from the
 * bridge's last JavaScript, and the helpers idle the main looper so that posted UI work runs.
 */
package com.milera.iasnative.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.SurfaceView;
import android.widget.TextView;

import com.hw.hanvonpentech.CameraFactory;
import com.hw.hanvonpentech.CameraHolder;
import com.hw.hanvonpentech.SyntheticCard;
import com.milera.iasnative.entity.ScanEvent;
import com.milera.mmketang.AppBridge;
import com.milera.mmketang.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The scan screen as JavaScript drives it through IasPlugin: startScan, sendEvent, confirm, progress. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScanScreenTest.CardCamera.class)
public class ScanScreenTest {

    /** The camera, whose pictures are the JPEG the test puts before it. */
    @Implements(Camera.class)
    public static class CardCamera extends ShadowCamera {
        /**
         * Static, so the test sets it before an autofocus callback and every camera instance
         * returns it.
         */
        static byte[] picture;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The JPEG callback runs at once on the calling thread with the stored bytes and no
            // Camera; the shutter and raw callbacks are never called.
            jpeg.onPictureTaken(picture, null);
        }
    }

    private HttpServer server;
    private String host;
    private AppBridge app;
    private ActivityController<ScanActivity> scanController;
    private ScanActivity scan;

    @Before
    public void backCameraWithAutofocus() throws Exception {
        // Registers camera 0 as a back camera mounted at 90 degrees; only id 0 exists, which the
        // camera-id test relies on.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        // The shadow keeps a camera's parameters between opens.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Advertises auto and macro focus on camera 0, then releases it so the screen can open it
        // later.
        parameters.set("focus-mode-values", "auto,macro");
        camera.setParameters(parameters);
        camera.release();
        // Every media source reports a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        server = SyntheticCard.startCourseServer();
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        app = new AppBridge();
    }

    @After
    public void close() {
        // Some tests never call startScan, so there may be no scan screen to tear down.
        if (scanController != null) {
            scanController.pause().stop().destroy();
        }
        app.controller.pause().stop().destroy();
        server.stop(0);
    }

    private void startScan() throws Exception {
        // The arguments are the session key, the server's base URL and 1; the plugin must start
        // ScanActivity for a result with those as extras.
        app.exec("IasPlugin", "startScan", "scan1", "[\"ssk1\",\"" + host + "\",1]");
        Intent intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ssk1", intent.getStringExtra("ssk"));
        assertEquals(host, intent.getStringExtra("host"));
        assertEquals(1, intent.getIntExtra("from", 0));
        scanController = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        scan = scanController.get();
        // surfaceCreated is called by hand with the preview view's holder; the camera and preview
        // checks that follow rely on it.
        scan.surfaceCreated(((SurfaceView) scan.findViewById(R.id.capture_preview)).getHolder());
    }

    private Camera camera() {
        // The CameraHolder is read from the manager's private camera field.
        return ((CameraHolder) ReflectionHelpers.getField(scan.getCameraManager(), "camera")).getCamera();
    }

    private String text(int id) {
        return ((TextView) scan.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms (about 15 s), idling the main looper each time so that UI
        // updates posted from recognition run.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Past the screen's 500 ms click guard, on the real and on Robolectric's clock. */
    private static void pause() throws InterruptedException {
        Thread.sleep(600);
        // The click guard is checked against both clocks, so both have to move past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void startScanPreviewsCapturesAfterFocusAndSendsReadCards() throws Exception {
        assertTrue(OpenCVLoader.initDebug());
        startScan();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());

        MatOfByte blank = new MatOfByte();
        // A blank white JPEG holds no card, so the screen should only show a hint.
        Imgcodecs.imencode(".jpg", new Mat(2000, 1400, CvType.CV_8UC3, new Scalar(255, 255, 255)), blank);
        CardCamera.picture = blank.toArray();
        // A successful autofocus makes the screen take a picture, which CardCamera answers with
        // the stored bytes.
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> !text(R.id.hint_tv).isEmpty());
        // The exact hint shown for a photo in which no card is found.
        assertEquals("请检查答题卡黑边框是否完整\n并将答题卡黑边框置于绿框内", text(R.id.hint_tv));

        // re-armed: the next focus takes the next picture
        File card = new SyntheticCard("SC0001", new int[] {4, 0, 7, 2}, new int[] {0, 1, 2, 3, 0, 1, 2, 3, 3, 2})
                .save(File.createTempFile("card", ".jpg"));
        // The same autofocus path must take a second picture, which shows the screen starts
        // waiting for focus again after a failed photo.
        CardCamera.picture = Files.readAllBytes(card.toPath());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Waits for the card result, the message that contains "type":1.
        waitFor(() -> String.valueOf(app.lastJs()).contains("\"type\":1"));
        String js = app.lastJs();
        // Results arrive on the scan1 callback that startScan opened.
        assertTrue(js, js.startsWith("cordova.callbackFromNative('scan1',true,1,[{"));
        assertTrue(js, js.contains("\"status\":0") && js.contains("\"studentID\":\"4072\""));
    }

    @Test
    public void sendEventBeepsShowsTheMessageScansOnSetsTheHeadingAndCloses() throws Exception {
        startScan();
        // Type 3 sets the heading text.
        app.exec("IasPlugin", "sendEvent", "ev1", "[3,0,\"第2张\",0]");
        assertEquals("第2张", text(R.id.head_tv));

        // Type 1 shows the message, starts the beep, and clears the message after the given 1000
        // ms.
        app.exec("IasPlugin", "sendEvent", "ev2", "[1,0,\"张三 已识别\",1000]");
        assertEquals("张三 已识别", text(R.id.hint_tv));
        // beepPlayer is a private field of the screen.
        ShadowMediaPlayer beep = shadowOf((android.media.MediaPlayer) ReflectionHelpers.getField(scan, "beepPlayer"));
        assertEquals(ShadowMediaPlayer.State.STARTED, beep.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("", text(R.id.hint_tv));

        // Type 2 finishes the screen with RESULT_OK.
        app.exec("IasPlugin", "sendEvent", "ev3", "[2,0,\"\",0]");
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
    }

    @Test
    public void aResultEventWhilePausedShowsItsMessage() throws Exception {
        startScan();
        scanController.pause();
        // The event is sent while the screen is paused and its message must still appear.
        scan.onEvent(new ScanEvent(1, 1, "张三 已识别", 1000));
        assertEquals("张三 已识别", text(R.id.hint_tv));
        // The screen is resumed so that the teardown's pause, stop and destroy start from a
        // resumed state.
        scanController.resume();
    }

    @Test
    public void aCameraIdPastTheLastOpensNoCamera() {
        // Only camera 0 is registered, so id 1 yields null.
        assertNull(CameraFactory.openCamera(1));
    }

    @Test
    public void backSubmitAndAnIncomingCallSendClickEvents() throws Exception {
        startScan();
        // Each click follows a pause; the back press after the submit click has no pause before
        // it.
        pause();
        scan.findViewById(R.id.scan_back).performClick();
        assertTrue(app.lastJs(), app.lastJs().contains("{\"type\":2,\"action\":1}"));
        pause();
        scan.findViewById(R.id.scan_submit).performClick();
        assertTrue(app.lastJs(), app.lastJs().contains("{\"type\":2,\"action\":2}"));
        scan.onBackPressed();
        assertTrue(app.lastJs(), app.lastJs().contains("{\"type\":2,\"action\":1}"));
        TelephonyManager telephony = (TelephonyManager) scan.getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call sends action 3 and closes the screen.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "10086");
        assertTrue(app.lastJs(), app.lastJs().contains("{\"type\":2,\"action\":3}"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void confirmAnswersEachButtonAndCancel() throws Exception {
        startScan();
        // Rounds 0 to 2 press negative, neutral and positive; round 3 cancels the dialog.
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        for (int i = 0; i <= 3; i++) {
            app.exec("IasPlugin", "confirm", "cf" + i, "[\"提交吗？\",\"提示\",[\"取消\",\"稍后\",\"提交\"],true]");
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            if (i < 3) {
                dialog.getButton(buttons[i]).performClick();
            } else {
                dialog.cancel();
            }
            // The answer is (i + 1) % 4: 1, 2 and 3 for the buttons and 0 for cancel.
            assertEquals("cordova.callbackFromNative('cf" + i + "',true,1,[" + (i + 1) % 4 + "],false);", app.lastJs());
        }
        // With only a message and a title, the call returns a string that must contain F09 and the
        // callback id.
        String answer = app.exec("IasPlugin", "confirm", "cf4", "[\"提交吗？\",\"提示\"]");
        assertTrue(answer, String.valueOf(answer).contains("F09 cf4 "));
    }

    @Test
    public void progressDialogShowsAndHides() throws Exception {
        startScan();
        // from the bridge's thread, as JavaScript calls it
        Thread bridge = new Thread(() -> {
            try {
                app.exec("IasPlugin", "showProgressDialog", "pg1", "[\"正在提交\"]");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        // Called from the test thread, the hide must take effect before exec returns, without
        // idling the looper.
        app.exec("IasPlugin", "hideProgressDialog", "pg2", "[]");
        assertFalse(dialog.isShowing());
    }
}
