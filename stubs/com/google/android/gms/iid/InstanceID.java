package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Instance ID (a push service): one token per sender id and scope, made once and kept
 * on the device. A blank sender id is refused.
 */
public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("instance_id_tokens", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public synchronized String getToken(String senderId, String scope, Bundle options) throws IOException {
        if (senderId == null || senderId.trim().isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String name = senderId + "|" + scope;
        String token = tokens.getString(name, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokens.edit().putString(name, token).commit();
        }
        return token;
    }
}
