package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.util.UUID;

/**
 * Stand-in for the Google advertising id service (an ad service). It needs the Google Play
 * services package on the device; the id is made once and kept for the device, which does not
 * limit ad tracking.
 */
public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, false);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
