package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GCM's task scheduler (a Google Play service): scheduling starts the task's
 * GcmTaskService with the task's tag and extras, and the service runs onRunTask.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(OneoffTask task) {
        Intent intent = new Intent(context, task.service);
        intent.putExtra(GcmTaskService.EXTRA_TAG, task.tag);
        intent.putExtra(GcmTaskService.EXTRA_EXTRAS, task.extras);
        context.startService(intent);
    }
}
