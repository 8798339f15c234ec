/*
 * Broadcasts an icon badge update to every receiver that resolves the intent, sending each one its
 * own copy restricted to that receiver's package. On Android O and later it first tries a copy
 * carrying a fixed badge-count action. It falls back to the caller's intent only when no receiver
 * resolves that copy.
 */
package com.hw.hanvonpentech;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

/**
 * Helper to send badge update intents.
 *
 */

public class BadgeIntentUtil {

  public static List<ResolveInfo> queryReceivers(Context context, Intent intent) {
    final PackageManager pm = context.getPackageManager();
    final List<ResolveInfo> queryIntentReceivers = pm.queryBroadcastReceivers(intent, /*flags=*/ 0);
    // A null result becomes an empty list, so callers can test its size.
    return queryIntentReceivers == null ? Collections.<ResolveInfo>emptyList() : queryIntentReceivers;
  }

  public static void sendBadgeUpdate(Context context, Intent intent) throws UpdateException {
    boolean success = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      final Intent proposed = new Intent(intent);
      proposed.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");
      try {
        sendToReceivers(context, proposed);
        success = true;
      } catch (UpdateException ignore) {
      }
    }

    if (success) return;

    sendToReceivers(context, intent);
  }

  public static void sendToReceivers(Context context, Intent proposed) throws UpdateException {
    List<ResolveInfo> infos = queryReceivers(context, proposed);
    // With no receivers it throws; sendBadgeUpdate relies on this to fall back to the original
    // intent.
    if (infos.size() == 0) {
      throw new UpdateException("unable to resolve intent: " + proposed.toString());
    }

    for (ResolveInfo info : infos) {
      // A fresh copy per receiver keeps one setPackage call from carrying over to the next
      // broadcast.
      final Intent updateIntent = new Intent(proposed);
      if (info != null) {
        updateIntent.setPackage(info.activityInfo.packageName);
        context.sendBroadcast(updateIntent);
      }
    }
  }
}
