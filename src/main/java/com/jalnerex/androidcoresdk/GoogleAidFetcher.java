package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the Google advertising id off the main thread, where AdvertisingIdClient must be called.
 * The callback runs on that background thread.
 */
public class GoogleAidFetcher {

    public interface AidCallback {
        void OnGoogleAIDFetched(String id, boolean limitAdTracking);
        void OnError(String message);
    }

    public static void fetchAid(final AidCallback callback, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    callback.OnGoogleAIDFetched(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    Log.e("MM/AID", "could not get the advertising id " + e);
                    callback.OnError(e.toString());
                }
            }
        }).start();
    }
}
