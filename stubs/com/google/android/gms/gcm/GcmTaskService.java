package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for GCM's task service: each start from GcmNetworkManager.schedule runs onRunTask once
 * with the task's tag and extras.
 */
public abstract class GcmTaskService extends Service {
    static final String EXTRA_TAG = "gcm_task_tag";
    static final String EXTRA_EXTRAS = "gcm_task_extras";

    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG), intent.getBundleExtra(EXTRA_EXTRAS)));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
