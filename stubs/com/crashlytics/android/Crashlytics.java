package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the Crashlytics crash reporting service: a logged exception goes to the log.
 */
public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
