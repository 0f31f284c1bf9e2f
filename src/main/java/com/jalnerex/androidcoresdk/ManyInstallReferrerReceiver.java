package com.jalnerex.androidcoresdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Fans one broadcast out to the receivers named in its own manifest meta-data, then stores the
 * "referrer" extra.
 */
public class ManyInstallReferrerReceiver extends BroadcastReceiver {
    private static String LOG_TAG = "URP_ManyInstallRef";
    private static String PERSISTENT_TAG = "BRANCH";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "onReceive called");

        try {
            ComponentName self = new ComponentName(context.getPackageName(), ManyInstallReferrerReceiver.class.getName());

            PackageManager pm = context.getPackageManager();
            // Without GET_META_DATA, metaData comes back null and no forwarding can happen.
            ActivityInfo receiverInfo = pm.getReceiverInfo(self, PackageManager.GET_META_DATA);

            // forward the broadcast to every receiver listed as AltReceiver1, AltReceiver2, ... in the meta-data
            Bundle bundle = receiverInfo.metaData;
            // Keys are numbered from 1 and the scan stops at the first gap: AltReceiver1,
            // AltReceiver2 and AltReceiver4 forward only to the first two. A receiver with no
            // meta-data has a null bundle: nothing is forwarded and the referrer is still stored.
            int i = 1;
            while (bundle != null && bundle.containsKey("AltReceiver" + i)){
                String cls = bundle.getString("AltReceiver" + i);
                Log.d(LOG_TAG, "Calling onReceive on " + cls);

                // Each named class must be a BroadcastReceiver with a public no-arg constructor. A
                // class that cannot be found or created ends the loop, and the referrer is then
                // not stored either.
                Class<?> receiverClass = Class.forName(cls);
                BroadcastReceiver receiver = (BroadcastReceiver)receiverClass.newInstance();
                receiver.onReceive(context, intent);
                i++;
            }

            String payload = intent.getStringExtra("referrer");   //payload containing tracking parameters
            // If the intent has no referrer extra, the stored value is left as it was.
            if (payload != null)
            {
                new PersistentDB(context).setString("install_referrer", payload, PERSISTENT_TAG, true);
                Log.d(LOG_TAG, "Saved referrer \"" + payload + "\" to persistent db with name \"install_referrer\"");
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

    }
}
