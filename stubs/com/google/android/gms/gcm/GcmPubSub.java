package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

/**
 * Stand-in for GCM topic subscriptions (a push service): a subscription needs a token and a
 * "/topics/" name; nothing is sent anywhere.
 */
public class GcmPubSub {
    private static GcmPubSub instance;

    public static synchronized GcmPubSub getInstance(Context context) {
        if (instance == null) {
            instance = new GcmPubSub();
        }
        return instance;
    }

    public void subscribe(String token, String topic, Bundle extras) throws IOException {
        if (token == null || token.isEmpty() || !topic.startsWith("/topics/")) {
            throw new IOException("INVALID_PARAMETERS");
        }
        Log.d("GcmPubSub", "subscribed to " + topic);
    }
}
