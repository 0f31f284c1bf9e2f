package com.jalnerex.androidcoresdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarm set by LocalNotificationScheduler.scheduleNotification: logs the delivery,
 * sets the local flag that onResume tracks as an open, and posts the notification.
 */
public class LocalNotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        String notificationId = intent.getStringExtra("localNotificationID");
        NotificationLogStore.trackDelivered(context, extras.get("placementid"), notificationId,
                UnityPlayerNativeActivity.isResumed, System.currentTimeMillis() / 1000L, true);
        NotificationLogStore.setLocalFlag(context, notificationId);
        LocalNotificationScheduler.getInstance().processBundle(context, extras);
    }
}
