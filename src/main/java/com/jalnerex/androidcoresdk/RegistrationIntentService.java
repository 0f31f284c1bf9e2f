/*
 * Obtains a GCM registration token on a background worker thread for the sender id in the
 * "senderID" extra, which UnityTrampoline.registerForGCM supplies. It then subscribes that token
 * to the global topic and reports the outcome through UnityTrampoline.bridge. Any exception in
 * these steps, including a failed subscribe after the token was obtained, ends in OnGCMTokenFailed
 * instead of OnGCMToken.
 */
package com.jalnerex.androidcoresdk;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "MM/RegIntentSvc";

    public RegistrationIntentService() {
        // The name passed to the superclass names the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Make a call to Instance API
            InstanceID instanceID = InstanceID.getInstance(this);
            String senderId = intent.getStringExtra("senderID");
            Log.i(TAG, "Calling getToken for senderID " + senderId);
            // request token that will be used by the server to send push notifications
            String token = instanceID.getToken(senderId,
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);

            // pass along this data
            GcmPubSub gcmPubSub = GcmPubSub.getInstance(this);
            gcmPubSub.subscribe(token, "/topics/global", null);

            UnityTrampoline.bridge.OnGCMToken(token);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            UnityTrampoline.bridge.OnGCMTokenFailed();
        }
    }
}
