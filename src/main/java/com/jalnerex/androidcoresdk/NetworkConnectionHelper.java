/*
 * Reads the active network from ConnectivityManager and reports whether it is connected, Wi-Fi or
 * mobile, or names it with a label. Each public method queries the system service again, and
 * getConnectionType builds on the three boolean checks. The Context must be able to supply
 * CONNECTIVITY_SERVICE.
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkConnectionHelper {
    public static NetworkInfo getActiveNetworkInfo(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network, so every caller checks for null before
        // using it.
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Example: a connected mobile network on LTE returns "LTE", connected Wi-Fi returns "WIFI",
     * and no active network returns "NO_CONNECTION".
     */
    public static String getConnectionType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);

        if (isConnected(context)) {

            if (isWifiConnected(context)) {
                return "WIFI";
            } else if (isMobileConnected(context)) {

                // info is the result of the first lookup, while the checks above ran their own
                // lookups; it is non-null here only because isConnected saw a network.
                switch (info.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        return "CDMA";
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        return "EDGE";
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return "EHPRD";
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return "EVDO_B";
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        return "GPRS";
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return "HSDPA";
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return "HSPA";
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return "HSPAP";
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return "HSUPA";
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return "IDEN";
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return "LTE";
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return "UMTS";
                    // An unknown subtype and any subtype not listed fall through to the generic
                    // "CONNECTED" label.
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        return "CONNECTED";
                }
            } else {
                // A connected network that is neither Wi-Fi nor mobile is also reported as
                // "NO_CONNECTION".
                return "NO_CONNECTION";
            }

        } else {
            return "NO_CONNECTION";
        }
    }


}
