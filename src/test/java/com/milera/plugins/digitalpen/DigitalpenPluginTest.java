/*
 * Drives DigitalpenPlugin through the bridge, using a pen object with serial TD-602-12345 that the
 * tests connect, disconnect and feed data frames to. The licence refuses connectPen, so most tests
 * connect by setting the plugin's device and calling its private connect step by reflection.
 * Boards opened with openBoard run as DrawActivity, and their results are handed back to
 * MainActivity so the callback JSON can be read. The main looper runs in virtual time that idle
 * advances, so waits of many seconds pass at once.
 */
package com.milera.plugins.digitalpen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.hw.hanvonpentech.BleManager;
import com.milera.mmketang.AppBridge;
import com.milera.mmketang.R;
import com.minobex.blepenlib.data.BleDevice;
import com.minobex.mydigitalpen.DrawActivity;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DigitalpenPluginTest {

    /**
     * The service name that every call in this class goes to.
     */
    private static final String PLUGIN = "DigitalpenPlugin";

    @Test
    public void connectPenIsRefusedWithoutTheLicenceAndChecksItsArgument() throws Exception {
        AppBridge app = new AppBridge();
        // The device list is accepted, but without the licence connectPen answers -1.
        assertTrue(answer(app, "connectPen", "cb1", "[{\"devices\":[\"TD-602-12345\"]}]").contains("\"status\":-1"));
        // An empty device list answers -3, and a missing parameter object answers an error
        // mentioning no param.
        assertTrue(answer(app, "connectPen", "cb2", "[{\"devices\":[]}]").contains("\"status\":-3"));
        assertTrue(answer(app, "connectPen", "cb3", "[]").contains("no param"));
    }

    @Test
    public void checkConnectAndDisconnectFollowThePen() throws Exception {
        AppBridge app = new AppBridge();
        // Before any connection checkConnect answers 1; after the connection it answers 0.
        assertTrue(answer(app, "checkConnect", "cb1", "[]").contains("\"status\":1"));
        PenStandIn pen = new PenStandIn("TD-602-12345");
        connectBehindTheLicence(app, pen);
        assertTrue(answer(app, "checkConnect", "cb2", "[]").contains("\"status\":0"));

        // The empty action name disconnects the pen: it answers 0 at once, but the pen is down
        // only after the looper runs.
        assertTrue(answer(app, "", "cb3", "[]").contains("\"status\":0"));
        idle(100);
        assertFalse(pen.isConnected());
        assertTrue(answer(app, "checkConnect", "cb4", "[]").contains("\"status\":1"));
    }

    @Test
    public void openBoardShowsThePenDrawsItsStrokeAndSavesIt() throws Exception {
        AppBridge app = new AppBridge();
        PenStandIn pen = new PenStandIn("TD-602-12345");
        Board board = openBoard(app, pen);
        // The battery and storage readings shown on the board come from the connected pen.
        assertEquals("80%", text(board.activity, R.id.txt_battery));
        assertTrue(text(board.activity, R.id.txt_memory).startsWith("55%"));

        // Frame type 0x9F carries one stroke in package 0, made of three points along y = 2000.
        pen.send(PenStandIn.frame(0x9F, stroke(0, new int[][]{{1000, 2000}, {2000, 2000}, {3000, 2000}})));
        idle(100);
        // After the pen-up item, the writing state label reads " up ".
        assertEquals(" up ", text(board.activity, R.id.txt_write));

        // The enter button saves and closes the board.
        board.activity.findViewById(R.id.iv_enter).performClick();
        String path = finishBoard(app, board).getString("path");
        byte[] png = Files.readAllBytes(Paths.get(path));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        int dark = 0;
        for (int x = 0; x < saved.getWidth(); x++) {
            for (int y = 0; y < saved.getHeight(); y++) {
                int pixel = saved.getPixel(x, y);
                // A pixel counts as dark when it is nearly opaque with red under 100; more than
                // 100 such pixels means the stroke was drawn.
                if (Color.alpha(pixel) > 200 && Color.red(pixel) < 100) {
                    dark++;
                }
            }
        }
        assertTrue("stroke pixels: " + dark, dark > 100);
    }

    @Test
    public void modeButtonSwitchesTheModesAndCloseCancels() throws Exception {
        AppBridge app = new AppBridge();
        PenStandIn pen = new PenStandIn("TD-602-12345");
        Board board = openBoard(app, pen);
        View hover = board.activity.findViewById(R.id.img_hold);
        // Cleared so that only the commands sent by the mode button are recorded.
        pen.commands.clear();

        // The first press shows the hover image and the second hides it, each after the looper
        // runs.
        board.activity.findViewById(R.id.btn_standard_hover_mode).performClick();
        idle(100);
        assertEquals(View.VISIBLE, hover.getVisibility());
        board.activity.findViewById(R.id.btn_standard_hover_mode).performClick();
        idle(100);
        assertEquals(View.GONE, hover.getVisibility());
        // Each press sends one command to the pen, in this order.
        assertEquals("[021000D4, 021200FE]", pen.commands.toString());

        board.activity.findViewById(R.id.iv_close).performClick();
        // Closing answers status 1, as a cancel does.
        assertEquals(1, finishBoard(app, board).getInt("status"));
    }

    @Test
    public void boardConnectsThePenWhenItIsNotConnected() throws Exception {
        AppBridge app = new AppBridge();
        PenStandIn pen = new PenStandIn("TD-602-12345");
        connectBehindTheLicence(app, pen);
        // Disconnects again, so the board must connect on its own.
        app.exec(PLUGIN, "", "cbOff", "[]");
        idle(100);
        // The pen is advertised before the board opens, so the board's own connection can find it.
        pen.advertise();
        Board board = openBoard(app);
        assertEquals(board.activity.getString(R.string.connected), text(board.activity, R.id.txt_connect_status));
        assertEquals("80%", text(board.activity, R.id.txt_battery));
    }

    @Test
    public void aBoardWaitingForThePenShowsItsScanAndStopsScanningWhenClosed() throws Exception {
        AppBridge app = new AppBridge();
        PenStandIn pen = new PenStandIn("TD-602-12345");
        connectBehindTheLicence(app, pen);
        app.exec(PLUGIN, "", "cbOff", "[]");
        idle(100);
        Board board = openBoard(app);
        // After 15 seconds of looper time with no pen advertising, the board's scan progress
        // dialog is showing.
        idle(15000);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Closing the board runs its whole teardown, which must stop the scan.
        board.controller.pause().stop().destroy();
        idle(10000);
        pen.advertise();
        // A pen that advertises only after the board is gone must not end up connected.
        idle(20000);
        assertFalse(pen.isConnected());
    }

    /** A pen-down item, the page address, the points and a pen-up item, in package pkg. */
    static byte[] stroke(int pkg, int[][] points) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first byte holds the package number shifted left by 3 with low bits 1, followed by 7
        // bytes; 0x03 starts the second item, again followed by 7 bytes.
        out.write(pkg << 3 | 1);
        out.write(new byte[]{1, 0, 0, 0, 0, 0, 0}, 0, 7);
        out.write(0x03);
        out.write(new byte[]{1, 0, 0, 0, 0, 0, 0}, 0, 7);
        // The point count shifted left by 3 with low bits 4; three points give 28.
        out.write(points.length << 3 | 4);
        for (int[] point : points) {
            // Six bytes per point: 200, 0, then x and y each as little-endian 16 bits, so x = 1000
            // is written as 0xE8 then 0x03.
            out.write(new byte[]{(byte) 200, 0, (byte) point[0], (byte) (point[0] >> 8), (byte) point[1],
                    (byte) (point[1] >> 8)}, 0, 6);
        }
        // 0x07 and five zero bytes close the stroke.
        out.write(0x07);
        out.write(new byte[5], 0, 5);
        return out.toByteArray();
    }

    static void idle(long millis) {
        // Advances the main looper's clock by millis and runs every task due in that time, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String answer(AppBridge app, String action, String id, String args) throws Exception {
        String now = app.exec(PLUGIN, action, id, args);
        // exec's immediate reply counts only when it names this callback; otherwise the answer is
        // the last script the bridge sent after the looper ran.
        return now != null && now.contains(id) ? now : app.lastJs();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The licence keeps connectPen from this app at -1: this starts behind it, as the SDK's init
     * would leave things, and connects the pen through the plugin's own connect step.
     */
    private static DigitalpenPlugin connectBehindTheLicence(AppBridge app, PenStandIn pen) throws Exception {
        // Any call makes the plugin load, so it can be fetched below.
        app.exec(PLUGIN, "checkConnect", "cbInit", "[]");
        BleManager.getInstance().enableBle(app.activity, null);
        DigitalpenPlugin plugin = (DigitalpenPlugin) app.webView.getCordovaWebView().getPluginManager().getPlugin(PLUGIN);
        // The connect step reports to this callback, so the assertion below looks for cbConnect.
        plugin.callbackContext = new CallbackContext("cbConnect", app.webView.getCordovaWebView());
        Field device = DigitalpenPlugin.class.getDeclaredField("device");
        device.setAccessible(true);
        // connectDevice gets the pen's device through the private device field.
        device.set(plugin, new BleDevice(pen.device));
        Method connect = DigitalpenPlugin.class.getDeclaredMethod("connectDevice");
        connect.setAccessible(true);
        // connectDevice is private and is invoked by reflection, which bypasses the licence check
        // in connectPen.
        connect.invoke(plugin);
        // Lets the connection's posted work run before the answer is read.
        idle(100);
        String connected = app.lastJs();
        assertTrue(connected, connected.contains("cbConnect") && connected.contains("\"status\":0"));
        return plugin;
    }

    private static Board openBoard(AppBridge app, PenStandIn pen) throws Exception {
        connectBehindTheLicence(app, pen);
        return openBoard(app);
    }

    private static Board openBoard(AppBridge app) throws Exception {
        app.exec(PLUGIN, "openBoard", "cbBoard", "[]");
        Board board = new Board();
        board.intent = shadowOf(app.activity).getNextStartedActivityForResult().intent;
        // setup takes the board through create, start and resume; later tests also tear it down
        // through this controller.
        board.controller = Robolectric.buildActivity(DrawActivity.class, board.intent).setup();
        board.activity = board.controller.get();
        // Two seconds of looper time let the board's start-up work run before any view is read.
        idle(2000);
        return board;
    }

    private static JSONObject finishBoard(AppBridge app, Board board) throws Exception {
        // The board must already be closing, having set its result.
        assertTrue(board.activity.isFinishing());
        ShadowActivity shadow = shadowOf(board.activity);
        shadowOf(app.activity).receiveResult(board.intent, shadow.getResultCode(), shadow.getResultIntent());
        String js = app.lastJs();
        // In callbackFromNative the number after true is the bridge's result status, not the
        // board's; the group is the inside of the argument array, which is the board's JSON
        // object.
        Matcher result = Pattern.compile("callbackFromNative\\('cbBoard',true,\\d+,\\[(.*)\\],").matcher(js);
        assertTrue(js, result.find());
        return new JSONObject(result.group(1));
    }

    /**
     * Holds what a test needs after opening a board: the intent the result is matched against, the
     * controller for teardown and the activity for its views.
     */
    private static class Board {
        Intent intent;
        ActivityController<DrawActivity> controller;
        DrawActivity activity;
    }
}
