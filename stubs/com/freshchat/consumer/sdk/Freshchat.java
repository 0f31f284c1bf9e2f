package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

/**
 * Stand-in for the Freshchat support chat SDK (a service that can't be had here). Identifying a
 * user with no restore id makes one and announces it on
 * com.freshchat.consumer.sdk.UserRestoreIdGenerated; no agent writes, so nothing is unread.
 */
public class Freshchat {
    private static Freshchat instance;

    private final Context context;
    private final FreshchatUser user = new FreshchatUser();
    private final HashMap<String, String> userProperties = new HashMap<>();

    private Freshchat(Context context) {
        this.context = context;
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat(context.getApplicationContext());
        }
        return instance;
    }

    public void identifyUser(String externalId, String restoreId) {
        Log.d("Freshchat", "identify user " + externalId);
        user.restoreId = restoreId;
        if (restoreId == null) {
            // made asynchronously, as by the chat service: announced after this call returns
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    user.restoreId = UUID.randomUUID().toString();
                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent("com.freshchat.consumer.sdk.UserRestoreIdGenerated"));
                }
            });
        }
    }

    public FreshchatUser getUser() {
        return user;
    }

    public void setUserProperty(String key, String value) {
        userProperties.put(key, value);
    }

    public void getUnreadCountAsync(UnreadCountCallback callback) {
        callback.onResult(FreshchatCallbackStatus.STATUS_SUCCESS, 0);
    }

    public static void showConversations(Context context) {
        Log.d("Freshchat", "show conversations");
    }

    public static void showFAQs(Context context) {
        Log.d("Freshchat", "show FAQs");
    }
}
