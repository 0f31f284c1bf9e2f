/*
 * Handles an update tap from a notification: it dismisses that notification when the intent names
 * it, opens this app's store page, then closes system dialogs.
 */
package com.jalnerex.androidcoresdk;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class UpdateNowReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Taken from either extra, or empty when neither is present, and used only in the log line
        // below.
        String notificationId = "";
        if(intent.hasExtra("notificationID")) {
            notificationId = intent.getStringExtra("notificationID");
        }
        else if(intent.hasExtra("localNotificationID")){
            notificationId = intent.getStringExtra("localNotificationID");
        }

        Log.d("jordan","update intent is received with notification id " + notificationId);

        int id = intent.getIntExtra("nID", -1);
        String tag = intent.getStringExtra("tag");
        // Cancels only when both nID and tag were sent; -1 is the marker for a missing nID.
        if(id != -1 && tag != null) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(tag, id);
        }

        String appPackageName = context.getPackageName();
        try {
            // Tries the store app's market scheme first; a receiver context needs the new-task
            // flag to start an activity.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (ActivityNotFoundException anfe) {
            // When no app handles the market scheme, opens the web store page instead.
            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent2);
        }
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
