/*
 * Relays screen-off and screen-on broadcasts to the static callbacks that
 * UnityTrampoline.setScreenOffHandler and setScreenOnHandler store on UnityPlayerNativeActivity,
 * so game code can react to the power button. Each callback is optional: when it is null the
 * broadcast is only logged. Any other action matches neither branch and does nothing.
 */
package com.jalnerex.androidcoresdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PowerButtonBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        //triger power on and power off
        Log.d("Coresdk","intent received in power button receiver" + intent.getAction());
        Log.d("Coresdk","value of is activity foregrounded at this point" + UnityPlayerNativeActivity.isResumed);
        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){               //called on power button press
            if(UnityPlayerNativeActivity.screenOffCallback != null){
                UnityPlayerNativeActivity.screenOffCallback.execute();
            }
        }
        else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){           //called when the screen turns on
            if(UnityPlayerNativeActivity.screenOnCallback != null) {
                UnityPlayerNativeActivity.screenOnCallback.execute();
            }
        }
    }
}
