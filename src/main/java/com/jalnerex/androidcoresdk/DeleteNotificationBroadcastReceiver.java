/*
 * Records a notification dismissal with the current time in whole seconds: a push id is passed
 * with is-local false, a local id with true. An intent that has neither extra is ignored, and
 * notificationID wins when both are present.
 */
package com.jalnerex.androidcoresdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Logs a dismissed notification: push notifications carry "notificationID", local ones
 * "localNotificationID".
 */
public class DeleteNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long now = System.currentTimeMillis() / 1000L;
        if (intent.hasExtra("notificationID")) {
            NotificationLogStore.trackDismissed(context, intent.getStringExtra("notificationID"), false, now);
        } else if (intent.hasExtra("localNotificationID")) {
            NotificationLogStore.trackDismissed(context, intent.getStringExtra("localNotificationID"), true, now);
        }
    }
}
