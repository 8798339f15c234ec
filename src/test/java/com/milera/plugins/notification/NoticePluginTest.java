/*
 * Checks NoticePlugin through AppBridge's exec entry point under Robolectric. Each test creates an
 * AppBridge, calls plugin actions with a callback id and a JSON argument array, and reads the
 * outcome from the shadow NotificationManager, the latest dialog or the JavaScript the bridge last
 * produced. Notification ids are parsed from the JSON object in exec's answer, and a
 * notification's layout is inflated to read its views. Dialog actions run off the main thread and
 * are completed by idling the main looper.
 */
package com.milera.plugins.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milera.mmketang.AppBridge;
import com.milera.mmketang.MainActivity;
import com.milera.mmketang.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticePluginTest {

    private static int answeredId(String js) throws Exception {
        // Takes the text from the first '{' through the last '}', dropping whatever wraps the JSON
        // object, then reads its integer "id".
        String json = js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1);
        return new JSONObject(json).getInt("id");
    }

    private static View shown(AppBridge app, Notification notification) {
        // Inflates the notification's RemoteViews into a throwaway FrameLayout so its TextView and
        // ProgressBar read like ordinary views.
        return notification.contentView.apply(app.activity, new FrameLayout(app.activity));
    }

    @Test
    public void downloadNotificationIsCreatedUpdatedAndCancelled() throws Exception {
        AppBridge app = new AppBridge();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));

        // The only argument is the file name the notification shows.
        int id = answeredId(app.exec("NoticePlugin", "create", "cb1", "[\"课件.pdf\"]"));
        View view = shown(app, manager.getNotification(id));
        assertEquals("课件.pdf", ((TextView) view.findViewById(R.id.notice_down_tv)).getText().toString());
        assertEquals(R.drawable.icon, manager.getNotification(id).icon);
        assertEquals(NoticePlugin.DEFAULT_CHANNEL_ID, manager.getNotification(id).getChannelId());

        // Arguments are the progress value, then the notification id; at 100 the text is expected
        // to become 下载完成.
        app.exec("NoticePlugin", "progress", "cb2", "[100, " + id + "]");
        view = shown(app, manager.getNotification(id));
        assertEquals(100, ((ProgressBar) view.findViewById(R.id.notice_down_pb)).getProgress());
        assertEquals("下载完成", ((TextView) view.findViewById(R.id.notice_down_tv)).getText().toString());

        app.exec("NoticePlugin", "cancel", "cb3", "[" + id + "]");
        // After cancel the shadow manager holds no notification at all.
        assertEquals(0, manager.size());
    }

    /** Calls the plugin from another thread, as the bridge does, then runs what the UI thread was given. */
    private static void execOffUiThread(AppBridge app, String action, String args) throws Exception {
        Thread bridge = new Thread(() -> {
            try {
                app.exec("NoticePlugin", action, "cb", args);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        bridge.start();
        // Joining makes sure exec has returned before the main looper is idled, so every UI task
        // it posted runs here.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressDialogShowsUpdatesAndHides() throws Exception {
        AppBridge app = new AppBridge();
        // Arguments: progress, title, the two lower texts and a boolean flag.
        execOffUiThread(app, "showProgressDialog", "[10, \"下载\", \"1MB/10MB\", \"10%\", false]");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("下载", ((TextView) dialog.findViewById(R.id.pg_title_tv)).getText().toString());

        // The same dialog instance is expected to be updated in place, not replaced.
        execOffUiThread(app, "updateProgressDialog", "[60, \"解压\", \"6MB/10MB\", \"60%\"]");
        assertEquals(60, ((ProgressBar) dialog.findViewById(R.id.pb_rate)).getProgress());
        assertEquals("解压", ((TextView) dialog.findViewById(R.id.pg_title_tv)).getText().toString());
        assertEquals("6MB/10MB", ((TextView) dialog.findViewById(R.id.pg_bl_tv)).getText().toString());
        assertEquals("60%", ((TextView) dialog.findViewById(R.id.pg_br_tv)).getText().toString());

        execOffUiThread(app, "hideProgressDialog", "[]");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void tappedNotificationReachesDeviceReadyAndBringsTheAppUp() throws Exception {
        AppBridge app = new AppBridge();
        ShadowNotificationManager manager = shadowOf((NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // ready1 is the callback id later click events are sent to.
        app.exec("NoticePlugin", "deviceReady", "ready1", "[]");
        String answer = app.exec("NoticePlugin", "showNotification", "cb1", "[\"作业\", \"新作业已发布\", \"hw-42\"]");
        Notification notification = manager.getNotification(answeredId(answer));
        assertEquals("作业", notification.extras.getString(Notification.EXTRA_TITLE));
        answer = app.exec("NoticePlugin", "showNotification", "cb2", "[\"作业\", \"又一份作业\", \"hw-43\"]");
        Notification second = manager.getNotification(answeredId(answer));

        // Sending the content intent acts as a tap: ready1 must get a click event carrying this
        // notification's data, and MainActivity must be started with ACTION_MAIN.
        notification.contentIntent.send();
        String js = app.lastJs();
        assertTrue(js, js.contains("'ready1'") && js.contains("\"event\":\"click\"") && js.contains("\"data\":\"hw-42\""));
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());

        // The second tap carries hw-43, so each notification keeps its own data.
        second.contentIntent.send();
        assertTrue(app.lastJs(), app.lastJs().contains("\"data\":\"hw-43\""));
        // A progress update without an id goes to the latest notification, a plain one here.
        answer = app.exec("NoticePlugin", "progress", "cb3", "[50]");
        // No answer is returned for this call.
        assertNull(answer);
    }
}
