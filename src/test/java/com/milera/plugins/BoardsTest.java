/*
 * Covers the two drawing boards the plugins open for the page. Each test starts a board through
 * the bridge and runs the started activity. It draws one stroke with touch events and presses
 * save. It then feeds the board's result back to MainActivity and reads the JSON the callback
 * receives. A cancelled result must answer status 1 with no path. One more test checks how
 * SmoothedHistory averages the timestamps of the points it passes on.
 */
package com.milera.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.hzw.graffiti.GraffitiActivity;
import cn.hzw.graffiti.GraffitiParams;

import com.hw.hanvonpentech.SmoothedHistory;
import com.hw.hanvonpentech.TouchPoint;
import com.milera.mmketang.AppBridge;
import com.yuanmu.hanvonpen.activity.DrawhanvonActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BoardsTest {

    /** Draws a stroke on the board (the content's last view) and presses the save button before it. */
    private static void drawAndSave(Activity board) {
        // The content frame's first child is the board's root layout; the test relies on the board
        // view being its last child and the save button the one before it.
        ViewGroup root = (ViewGroup) ((ViewGroup) board.findViewById(android.R.id.content)).getChildAt(0);
        View page = root.getChildAt(root.getChildCount() - 1);
        // All three events share one timestamp, and the stroke runs from (10, 10) to (60, 40).
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 40, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 60, 40, 0));
        root.getChildAt(root.getChildCount() - 2).performClick();
    }

    /**
     * Cuts from the first '{' to the last '}', so nested objects stay whole; this assumes the
     * script carries one JSON object as its payload.
     */
    private static JSONObject answer(String js) throws Exception {
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    @Test
    public void smoothedPointsKeepAWeightedAverageOfTheTimes() {
        List<Long> times = new ArrayList<>();
        // The listener records each point the history emits by its timestamp.
        SmoothedHistory history = new SmoothedHistory(4, 1.0f, 1.0f, p -> times.add(p.timestamp));
        history.addCopy(new TouchPoint(0, 0, 1, 1, 1000, 0));
        history.addCopy(new TouchPoint(10, 10, 1, 1, 3000, 0));
        // The first point passes with 1000 unchanged; the second, stamped 3000, comes out as 2000,
        // midway between the two times.
        assertEquals("[1000, 2000]", times.toString());
    }

    @Test
    public void noteBoardSavesTheStrokesAsAPngAndCancelAnswersStatus1() throws Exception {
        AppBridge app = new AppBridge();
        // The options object is empty, so the 150 by 100 minimum checked below is what the plugin
        // sends when no options are given.
        app.exec("NoteBoardPlugin", "showBoard", "cb1", "[{}]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(DrawhanvonActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(150, started.intent.getIntExtra("MIN_WIDTH", 0));
        assertEquals(100, started.intent.getIntExtra("MIN_HEIGHT", 0));
        // A non-null resolve shows the board is declared in the manifest, so a real start would
        // find it.
        assertNotNull(app.activity.getPackageManager().resolveActivity(started.intent, 0));

        DrawhanvonActivity board = Robolectric.buildActivity(DrawhanvonActivity.class, started.intent).setup().get();
        drawAndSave(board);
        assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
        // Robolectric does not return results by itself, so the board's code and data are handed
        // to the starting activity along with the intent it started.
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(board).getResultIntent());
        JSONObject result = answer(app.lastJs());
        assertEquals(0, result.getInt("status"));
        // The saved image is at least as wide as the MIN_WIDTH that was sent.
        assertTrue(BitmapFactory.decodeFile(result.getString("path")).getWidth() >= 150);

        app.exec("NoteBoardPlugin", "showBoard", "cb2", "[{}]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        String js = app.lastJs();
        // Same callback shape as a success, but with status 1 and no path key.
        assertTrue(js, js.contains("'cb2'") && answer(js).getInt("status") == 1 && !answer(js).has("path"));
    }

    @Test
    public void drawingBoardEditsTheGivenImageAndCancelAnswersStatus1() throws Exception {
        AppBridge app = new AppBridge();
        // An 80 by 60 source image, whose width must survive the edit.
        File src = new File(app.activity.getCacheDir(), "src.png");
        Bitmap image = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(src)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        app.exec("DrawingBoardPlugin", "showDrawingBoard", "cb1",
                "[{\"path\":\"" + src.getAbsolutePath() + "\",\"title\":\"Homework\"}]");
        ShadowActivity.IntentForResult started = shadowOf(app.activity).getNextStartedActivityForResult();
        // The board is found through intent resolution on this action, not through an explicit
        // component.
        assertEquals("com.milera.drawingBoard", started.intent.getAction());
        assertEquals(GraffitiActivity.class.getName(),
                app.activity.getPackageManager().resolveActivity(started.intent, 0).activityInfo.name);
        // The board's settings travel as one serialized GraffitiParams extra, which carries the
        // given title.
        GraffitiParams params = (GraffitiParams) started.intent.getSerializableExtra("key_graffiti_params");
        assertEquals("Homework", params.mTitle);

        GraffitiActivity board = Robolectric.buildActivity(GraffitiActivity.class, new Intent(started.intent)).setup().get();
        drawAndSave(board);
        shadowOf(app.activity).receiveResult(started.intent, shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
        JSONObject result = answer(app.lastJs());
        assertEquals(0, result.getInt("status"));
        // Besides the new file, the answer echoes the source path and flags the result as an edit.
        assertEquals(src.getAbsolutePath(), result.getString("srcPath"));
        assertTrue(result.getBoolean("isEdit"));
        // A width of 80 equals the source's width, so the edit keeps the source size rather than a
        // board minimum.
        assertEquals(80, BitmapFactory.decodeFile(result.getString("path")).getWidth());

        app.exec("DrawingBoardPlugin", "showDrawingBoard", "cb2", "[{}]");
        started = shadowOf(app.activity).getNextStartedActivityForResult();
        // With no title in the options, the board gets a default title.
        assertEquals("画板", ((GraffitiParams) started.intent.getSerializableExtra("key_graffiti_params")).mTitle);
        shadowOf(app.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        String js = app.lastJs();
        assertTrue(js, js.contains("'cb2'") && answer(js).getInt("status") == 1);
        assertFalse(answer(js).has("path"));
    }
}
