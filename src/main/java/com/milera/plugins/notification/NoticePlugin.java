/*
 * Posts download-progress and plain notifications and drives a custom progress dialog, all for
 * Cordova actions dispatched by execute. Both kinds of notification share one NotificationManager
 * and one id counter, and each is stored by id in a SparseArray so later "progress" and "cancel"
 * calls can find it. A tap on a plain notification broadcasts to NotificationReceiver, which calls
 * the static notifyClick. That relies on "deviceReady" having stored the click callback and host
 * activity first. Dialog actions run on the UI thread; the notification calls run on the thread
 * that called execute.
 */
package com.milera.plugins.notification;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.Random;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticePlugin extends CordovaPlugin {
    /**
     * Static so the broadcast receiver, which has no plugin instance, can reach it; set by
     * "deviceReady" and reused for every click.
     */
    public static CallbackContext clickCallback;
    public static Activity hostActivity;
    /**
     * The callback of the most recent execute call; only create and showNotification send their
     * {"id": n} reply on it.
     */
    public CallbackContext callbackContext;
    public static final String DEFAULT_CHANNEL_ID = "default";
    private static final String DEFAULT_CHANNEL_NAME = "Default Channel";
    private NotificationManager notificationManager;
    /**
     * The last id handed out; the next notification gets this value plus one.
     */
    private int notificationId;
    private Dialog progressDialog;
    private TextView titleView;
    private ProgressBar progressBar;
    private TextView bottomLeftTextView;
    private TextView bottomRightTextView;

    /**
     * Posted notifications keyed by id; updateDownloadProgress edits and reposts the stored
     * object, and cancelNotification removes it.
     */
    private SparseArray<Notification> notifications = new SparseArray<>();

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in the app package,
     * which the icon lookups use to fall back.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Sends {"event":"click","data":data} to JavaScript, then brings the host activity to the
     * front. Both static fields must already be set by "deviceReady".
     */
    static void notifyClick(String data) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("event", "click");
            jsonObject.put("data", data);
        } catch (JSONException e) {

        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, jsonObject);
        // Keeping the callback lets the same JavaScript handler receive every later click, not
        // just the first.
        pluginResult.setKeepCallback(true);
        clickCallback.sendPluginResult(pluginResult);
        // 切换到前台
        Intent launchIntent = new Intent(hostActivity, hostActivity.getClass());
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 设置启动模式
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        hostActivity.startActivity(launchIntent);
    }

    /**
     * Expects [progress, title, bottom-left text, bottom-right text, cancelable]. Creates the
     * dialog on first use. Because all reads come before any view is set, one missing or mistyped
     * argument leaves the dialog unchanged and unshown.
     */
    private void showProgressDialog(JSONArray args) {
        if (progressDialog == null) {
            initProgressDialog();
        }
        try {
            int progress = args.getInt(0);
            String title = args.getString(1);
            String subText = args.getString(2);
            String bottomRight = args.getString(3);
            boolean canCancel = args.getBoolean(4);
            // The bar's maximum is 100, set in initProgressDialog, so progress is a percentage.
            progressBar.setProgress(progress);
            titleView.setText(title);
            bottomLeftTextView.setText(subText);
            bottomRightTextView.setText(bottomRight);
            progressDialog.setCancelable(canCancel);
            progressDialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the same first four arguments as showProgressDialog but leaves cancelability
     * unchanged. It is ignored unless the dialog is currently visible.
     */
    private void updateProgressDialog(JSONArray args) {
        if (progressDialog == null) {
            return;
        }
        if (!progressDialog.isShowing()) {
            return;
        }

        try {
            int progress = args.getInt(0);
            String title = args.getString(1);
            String subText = args.getString(2);
            String bottomRight = args.getString(3);
            progressBar.setProgress(progress);
            titleView.setText(title);
            bottomLeftTextView.setText(subText);
            bottomRightTextView.setText(bottomRight);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Before the first notification is created the manager is null, so this does nothing. Removing
     * the map entry makes later progress calls for this id do nothing.
     */
    public void cancelNotification(int id) {
        if (notificationManager != null) {
            this.notificationManager.cancel(id);
            notifications.remove(id);
        }
    }

    /**
     * Synchronized because it shares the manager and id counter with showNotification. On the
     * first call the id becomes 1024 plus a random value in 0..99999, so 1024..101023; each later
     * call adds one, e.g. 5000 then 5001.
     */
    public synchronized void createDownloadNotification(String text) {
        Context context = cordova.getActivity();

        if (notificationManager == null) {
            this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationId = 1024 + new Random().nextInt(100000);
        } else {
            notificationId += 1;
        }

        // The channel setup inside the builder uses notificationManager, so it must be assigned
        // above before this call.
        Notification notification = buildDownloadNotification(text);
        notificationManager.notify(notificationId, notification);
        notifications.put(notificationId, notification);
        JSONObject response = new JSONObject();
        try {
            response.put("id", notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.callbackContext.success(response);
    }

    /**
     * Builds a legacy notification with the notice_down layout, a bar from 0 to 100 starting at 0,
     * and the given text; tapping it opens the activity's class.
     */
    public Notification buildDownloadNotification(String text) {
        Context context = cordova.getActivity();
        // Falls back from an "icon" drawable to "ic_launcher"; if neither exists the icon stays 0.
        int icon = getResourceId(context, "drawable", "icon");
        if (icon == 0) {
            icon = getResourceId(context, "drawable", "ic_launcher");
        }

        Notification notice = new Notification();
        notice.icon = icon;
        notice.tickerText = "下载中";
        notice.contentView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", "notice_down"));
        notice.contentView.setProgressBar(getResourceId(context, "id", "notice_down_pb"), 100, 0, false);
        notice.contentView.setTextViewText(getResourceId(context, "id", "notice_down_tv"), text);

        // Request code 0 and an intent without extras mean every download notification resolves to
        // the same PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                0, new Intent(context, context.getClass()), 0);
        notice.contentIntent = contentIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and up a notification without a channel is dropped, so this one is put on
            // the same default channel as buildNotification.
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableVibration(true);
            // In an Android pattern the first value is a delay, so this waits 100 ms, vibrates 100
            // ms, then pauses 200 ms. Re-creating a channel with an existing id keeps its first
            // settings.
            defaultChannel.setVibrationPattern(new long[]{100, 100, 200});
            notificationManager.createNotificationChannel(defaultChannel);
            // Notification has no channel setter, so the legacy object is rebuilt through a
            // builder that can attach the channel id.
            notice = Notification.Builder.recoverBuilder(context, notice).setChannelId(DEFAULT_CHANNEL_ID).build();
        }
        return notice;
    }

    /**
     * Builds a plain title-and-text notification whose tap broadcasts the data string to
     * NotificationReceiver. It reads notificationId, so the caller must advance the counter before
     * calling.
     */
    public Notification buildNotification(String title, String text, String data) {
        Activity activity = cordova.getActivity();
        int icon = getResourceId(activity, "drawable", "icon");
        if (icon == 0) {
            icon = getResourceId(activity, "drawable", "ic_launcher");
        }
        Notification.Builder notificationBuilder;
        NotificationCompat.Builder builder;
        Notification notice;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel defaultChannel = new NotificationChannel(DEFAULT_CHANNEL_ID, DEFAULT_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.enableVibration(true);
            long[] vibratePattern = new long[]{100, 100, 200};
            defaultChannel.setVibrationPattern(vibratePattern);
            notificationManager.createNotificationChannel(defaultChannel);

            notificationBuilder = new Notification.Builder(activity, DEFAULT_CHANNEL_ID);
            notificationBuilder
                    .setContentText(text)
                    .setTicker(text)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(icon)
                    .setContentTitle(title);
            notice = notificationBuilder.build();
        } else {
            // setDefaults(0) turns off the default sound, vibration and lights on the pre-channel
            // path.
            builder = new NotificationCompat.Builder(activity).setDefaults(0)
                    .setContentText(text)
                    .setTicker(text)
                    .setAutoCancel(false)
                    .setOngoing(false)
                    .setSmallIcon(icon)
                    .setContentTitle(title);
            builder.setPriority(Notification.PRIORITY_DEFAULT);
            notice = builder.build();
        }

        // Set after build, this flag makes a tap dismiss the notification despite
        // setAutoCancel(false) above.
        notice.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(activity, NotificationReceiver.class);
        intent.setAction("notification_click");
        intent.putExtra("data", data);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and extras; intents differing only in extras would match one another.
        PendingIntent contentIntent = PendingIntent.getBroadcast(activity, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);
        notice.contentIntent = contentIntent;
        return notice;
    }

    /**
     * Looks up the progress_dialog_style style, the progress_dialog layout and its four view ids
     * by name. It runs only from showProgressDialog, on the UI thread.
     */
    public void initProgressDialog() {
        Activity activity = cordova.getActivity();
        int dialogStyle = getResourceId(activity, "style", "progress_dialog_style");
        int layoutId = getResourceId(activity, "layout", "progress_dialog");
        progressDialog = new Dialog(activity, dialogStyle);
        View dialogView = cordova.getActivity().getLayoutInflater().inflate(layoutId, null);
        progressBar = dialogView.findViewById(getResourceId(activity, "id", "pb_rate"));
        bottomLeftTextView = dialogView.findViewById(getResourceId(activity, "id", "pg_bl_tv"));
        bottomRightTextView = dialogView.findViewById(getResourceId(activity, "id", "pg_br_tv"));
        titleView = dialogView.findViewById(getResourceId(activity, "id", "pg_title_tv"));
        progressBar.setMax(100);
        progressDialog.setContentView(dialogView);
    }

    /**
     * Unknown actions return false so Cordova reports them as invalid. Every call replaces
     * callbackContext, though only create and showNotification reply on it.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        String title;
        String text;
        int id;
        if (action.equals("create")) {
            // Used when the first argument is missing or not a string.
            text = "下载中";
            try {
                text = args.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.createDownloadNotification(text);
            return true;
        } else if (action.equals("progress")) {
            // If the id argument is missing, the progress update goes to the most recently created
            // notification; a plain one from showNotification has no progress bar and is left as is.
            id = this.notificationId;
            // Arguments are [progress, id]; if the first is missing, progress stays 0 and the id
            // read is skipped as well.
            int progress = 0;

            try {
                progress = args.getInt(0);
                id = args.getInt(1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.updateDownloadProgress(id, progress);
            return true;
        } else if (action.equals("cancel")) {
            // A missing id cancels the most recently created notification.
            id = this.notificationId;

            try {
                id = args.getInt(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.cancelNotification(id);
            return true;
        } else if (action.equals("showProgressDialog")) {
            // The dialog and its views are only touched on the UI thread; execute runs on the
            // bridge thread.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(args);
                }
            });
            return true;
        } else if (action.equals("updateProgressDialog")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateProgressDialog(args);
                }
            });
            return true;
        } else if (action.equals("hideProgressDialog")) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });
            return true;
        } else if (action.equals("showNotification")) {
            // Reads stop at the first missing argument, so earlier values are kept: ["Hi"] gives
            // title "Hi", text "" and data null.
            title = "下载中";
            String subText = "";
            String data = null;
            try {
                title = args.getString(0);
                subText = args.getString(1);
                data = args.getString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            this.showNotification(title, subText, data);
            return true;
        } else if (action.equals("deviceReady")) {
            // No result is sent here; the callback stays stored for notifyClick to use on later
            // clicks.
            NoticePlugin.clickCallback = callbackContext;
            NoticePlugin.hostActivity = cordova.getActivity();
            return true;
        }
        return false;
    }

    /**
     * Same id handling as createDownloadNotification. The counter advances before
     * buildNotification, which uses it as the PendingIntent request code.
     */
    public synchronized void showNotification(String title, String text, String data) {

        Activity activity = cordova.getActivity();

        if (notificationManager == null) {
            this.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationId = 1024 + new Random().nextInt(100000);
        } else {
            notificationId += 1;
        }

        Notification notification = buildNotification(title, text, data);
        notificationManager.notify(notificationId, notification);
        notifications.put(notificationId, notification);
        JSONObject response = new JSONObject();
        try {
            response.put("id", notificationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.callbackContext.success(response);
    }

    /**
     * Unknown or cancelled ids are ignored. The stored RemoteViews are edited and reposted under
     * the same id, so the system replaces the shown notification. Only a value of exactly 100
     * switches the text to the completed message.
     */
    public void updateDownloadProgress(int nid, int progress) {
        Notification notification = notifications.get(nid);
        if (notification != null && notification.contentView != null) {
            int viewId = getResourceId(cordova.getActivity(), "id", "notice_down_pb");
            notification.contentView.setProgressBar(viewId, 100, progress, false);
            if (progress == 100) {
                notification.contentView.setTextViewText(getResourceId(cordova.getActivity(), "id", "notice_down_tv"), "下载完成");
            }
            notificationManager.notify(nid, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels every notification still tracked, so none stay in the shade after the plugin is
        // destroyed.
        int size = notifications.size();
        int key = 0;
        // 倒序遍历，cancelNotification 会从集合中移除元素
        for (int i = size - 1; i >= 0; i--) {
            key = notifications.keyAt(i);
            this.cancelNotification(key);
        }
    }
}
