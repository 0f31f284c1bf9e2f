/*
 * Uploads stored notification tracking logs as one JSON batch when the GCM network manager runs
 * this task. onRunTask reads the server base address from the task extras, which
 * makeEndpointBundle builds, and collects the logs from NotificationLogStore. It adds the id and
 * game name from PersistentDB and posts the batch asynchronously with OkHttp. The logs are cleared
 * only from the response callback, after the server replies 200 with a true "success" flag, so a
 * failed upload leaves them for the next run.
 */
package com.jalnerex.androidcoresdk;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordNotificationService extends GcmTaskService {
    public static String LOG_TAG = "Rec/Notif";

    /**
     * Builds the extras bundle that onRunTask expects; the key "endpoint" must match the one read
     * there.
     */
    public static Bundle makeEndpointBundle(String endpoint){
        Bundle bundle = new Bundle();
        Log.d("Jordan", "endpoint is " + endpoint);
        bundle.putString("endpoint", endpoint);
        return bundle;
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        // Null params, or extras that are missing or empty, fail the task at once, before any logs
        // are read.
        if(taskParams == null){
            return GcmNetworkManager.RESULT_FAILURE;
        }

        Bundle extras = taskParams.getExtras();

        if(extras == null || extras.isEmpty()){
            return GcmNetworkManager.RESULT_FAILURE;
        }

        final String endpoint = extras.getString("endpoint");

        ArrayList<String> logs = NotificationLogStore.getTrackingLogs(getApplicationContext());
        // With no logs nothing is sent and the task reports failure.
        if(logs.size() > 0)
        {
            JSONObject object = new JSONObject();

            try {
                PersistentDB store = new PersistentDB(getApplicationContext());
                // Timestamp in whole seconds, found by integer division of milliseconds: 5999 ms
                // becomes 5.
                object.put("client_api_ts", System.currentTimeMillis()/1000L);

                JSONArray array = new JSONArray();
                for(int i = 0; i < logs.size(); i++){
                    // Each stored log must be a JSON object string; one that does not parse throws
                    // JSONException, which skips the upload and fails the task.
                    array.put(new JSONObject(logs.get(i)));
                }
                object.put("notification_data", array);

                object.put("mm_id", store.getValue(PersistentDB.defaultTag, PersistentDB.appId, true));
                object.put("game_name",store.getValue(PersistentDB.defaultTag, PersistentDB.gameNameKey, false));

                final OkHttpClient okHttpClient = new OkHttpClient();
                String url = endpoint + "/mmaadhar/recordNotifications";
                RequestBody body = RequestBody.create(MediaType.parse("application/json"), object.toString());

                Request request = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();

                // The store can be closed before the call is queued, because the callback never
                // touches store.
                store.close();

                //send the post request and delete the entries which are read successfully at the server
                okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(LOG_TAG,"Failure while recording logs for notifications "+e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if (response != null && response.body() != null && response.code() == 200) {
                                String respBody = response.body().string();
                                JSONObject jsonResponse = new JSONObject(respBody);
                                if(jsonResponse != null && jsonResponse.has("success") && jsonResponse.getBoolean("success")) {
                                    // Passes the same list that was uploaded, so the store is told
                                    // which entries the server accepted.
                                    NotificationLogStore.clearTrackingLogs(getApplicationContext(), logs);
                                    Log.d(LOG_TAG, "Successfully uploaded notification logs and deleted log entries");
                                }
                                else
                                Log.e(LOG_TAG, "Response for uploading notification logs is false");

                            }
                            else
                            Log.e(LOG_TAG, "Uploading notification logs failed");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG,"JSON Exception" + e);
                            Crashlytics.logException(e);
                        } finally {
                            // Closing the response releases its connection, and this runs whether
                            // parsing succeeded or threw.
                            if (response != null) response.close();
                        }
                    }
                });
                // Success here means the request was queued, not that the server accepted it; a
                // later failure only shows in the log and leaves the entries stored.
                return  GcmNetworkManager.RESULT_SUCCESS;
            } catch (JSONException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }

        }
        return GcmNetworkManager.RESULT_FAILURE;
    }
}
