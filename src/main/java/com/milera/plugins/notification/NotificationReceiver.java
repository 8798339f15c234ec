/*
 * Receives the "notification_click" broadcast from a tapped notification, logs its action and
 * hands its "data" extra to NoticePlugin.notifyClick.
 */
package com.milera.plugins.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("NotificationReceiver----");
        System.out.println(intent.getAction());
        NoticePlugin.notifyClick(intent.getStringExtra("data"));
    }

}
