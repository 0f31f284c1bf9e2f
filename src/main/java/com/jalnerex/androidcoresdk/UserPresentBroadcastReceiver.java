/*
 * On device unlock, posts again every active notification of this app whose group is the string
 * "true". Each one is posted with its own tag and id, so it replaces itself instead of adding a
 * copy. Other notifications and other broadcast actions are left alone.
 */
package com.jalnerex.androidcoresdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // on unlock, re-post every active notification whose group is "true"
        if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
            // getActiveNotifications exists only from API 23, so older devices do nothing here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    StatusBarNotification[] notifs = notifManager.getActiveNotifications();
                    for (StatusBarNotification sbn : notifs) {
                        Notification notf = sbn.getNotification();
                        String group = notf.getGroup();
                        if (group != null && group.equals("true")) {
                            String tag = sbn.getTag();
                            int id = sbn.getId();
                            // Notifying with the same tag and id updates the existing
                            // notification; a null tag needs the untagged overload, which matches
                            // on the id alone.
                            if (tag != null) {
                                notifManager.notify(tag, id, notf);
                            } else {
                                notifManager.notify(id, notf);
                            }
                        }
                    }
                }
                catch(Exception e){
                    // Any failure is logged, and the notifications not yet reached are skipped.
                    e.printStackTrace();
                    Log.e("UserBroadcastReceiver","user broadcast receiver error"+e);
                }
            }
        }
    }
}
