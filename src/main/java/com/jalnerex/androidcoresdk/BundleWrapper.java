/*
 * Reads a boolean from an Android Bundle and returns it as the text "true" or "false". It falls
 * back to the caller's default when the key is missing or holds a value that is not a Boolean.
 */
package com.jalnerex.androidcoresdk;

import android.os.Bundle;
import android.util.Log;

public class BundleWrapper{
    public static String getBooleanString(Bundle bundle, String key, boolean defaultValue){
        if(getBooleanOrDefault(bundle,key,defaultValue)) return "true";
        else return "false";
    }

    private static boolean getBooleanOrDefault(Bundle bundle, String key, boolean val){

        Object bl = bundle.get(key);
        if(bl == null) Log.d("Wrapper getBoolean","null for key "+key);
        else {
            try {
                // A value of any other type throws here, which leaves val at the default.
                val = (Boolean) bl;
            } catch (ClassCastException e) {
                Log.d("Wrapper getBoolean", "not bool for key " + key);
            }
        }

        return val;
    }
}
