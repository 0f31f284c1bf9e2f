/*
 * Hosts the Unity player activity and exposes native services to it through instance and static
 * methods. onCreate publishes this activity, its context and its PersistentDB to UnityTrampoline,
 * so it must run before hasPermission, requestPermission or restartApp. Lifecycle callbacks record
 * notification opens and referral extras into the shared PersistentDB, clear posted notifications
 * and the badge, and keep isResumed current. The config fetch, database upload and database
 * download build JSON POST bodies from the stored app id and secret and send them with OkHttp;
 * results go to ComaConfig, a UnityLambdaHolder callback or the log. Freshchat identity, unread
 * counts and runtime permissions keep state in fields that are shared between the request methods
 * and their receivers or result callbacks.
 */
package com.jalnerex.androidcoresdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatCallbackStatus;
import com.freshchat.consumer.sdk.UnreadCountCallback;
import com.jalnerex.androidcoresdk.UnityTrampoline.UnityLambdaHolder;
import com.jalnerex.androidcoresdk.UnityTrampoline.UnityLambdaHolder_Bool;
import com.jalnerex.androidcoresdk.UnityTrampoline.UnityLambdaHolder_Float;

import io.branch.unity.BranchUnityActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each lifecycle override calls into BranchUnityActivity. super runs first in onCreate, onStart,
 * onResume and onPause, and last in onStop, onDestroy and onRequestPermissionsResult.
 */
public class UnityPlayerNativeActivity extends BranchUnityActivity {
    /**
     * True from onCreate and each onResume until onPause. Because it is static, other code can
     * check whether the activity is in the foreground without holding a reference to it.
     */
    public static boolean isResumed = false;
    public static UnityLambdaHolder screenOffCallback = null;
    public static UnityLambdaHolder screenOnCallback = null;
    /**
     * Called from onWindowFocusChanged with the new focus state, but only while it is non-null.
     */
    public static UnityLambdaHolder_Bool focusCallback = null;
    /**
     * Holds the callback from the most recent requestPermission call. It receives 0, 1 or 2 as a
     * float, and onDestroy sets it back to null.
     */
    public static UnityLambdaHolder_Float permissionCallback = null;

    /**
     * Passed to requestPermissions. onRequestPermissionsResult reports only results that carry
     * this code.
     */
    public static int permissionRequestCode = 1;
    ComaConfig configStore;
    /**
     * Created in onCreate, published to UnityTrampoline and closed in onStop. The referral,
     * build-version, Freshchat and PDB methods all read or write through this one object.
     */
    PersistentDB persistentStore;
    /**
     * Kept so that onDestroy can cancel an upload or download task that was started.
     */
    UploadPdbTask uploadTask;
    DownloadPdbTask downloadTask;

    BadgeManager badgeManager;


    /**
     * Name passed with the last requestPermission call.
     */
    public static String pendingPermissionName;
    /**
     * Remembered by identifyFreshchatUser so the restore-id receiver can identify the same user
     * again once the SDK generates a restore id.
     */
    public String freshchatUserId = "";
    public String freshchatRestoreId = "";
    /**
     * Set by registerUnreadListener. unreadCountReceiver calls it each time a message-count
     * broadcast arrives.
     */
    public UnityLambdaHolder_Float unreadCountCallback = null;
    /**
     * Created only when identifyFreshchatUser runs with an empty restore id, which is why
     * onDestroy unregisters it only when it is non-null.
     */
    public BroadcastReceiver restoreIdReceiver = null;


    @Override
    protected void onResume() {
        Log.e("CoreSDK/Main","on resume called");
        long start = System.currentTimeMillis();


        super.onResume();
        isResumed = true;


        // Becomes 1 when any open is tracked below. Tracking is then scheduled once, however many
        // opens were recorded.
        int resetFlag = 0;

        // first of all track the notification opened if any ( no matter in foreground or background flag will be set )
        if(getIntent().hasExtra("notificationID")){
            String notificationId = getIntent().getStringExtra("notificationID");
            // The third argument is true only for ids taken from the intent, and the fourth only
            // for local notifications. The timestamp is in whole seconds.
            NotificationLogStore.trackOpened(this,notificationId,true,false,System.currentTimeMillis()/1000);
            // empty the notification id
            NotificationLogStore.resetNotificationFlag(this);
            resetFlag = 1;
        }
        else if(getIntent().hasExtra("localNotificationID")){
            String notificationId = getIntent().getStringExtra("localNotificationID");
            NotificationLogStore.trackOpened(this,notificationId,true,true,System.currentTimeMillis()/1000);
            // empty the notification id
            NotificationLogStore.resetLocalFlag(this);
            resetFlag =1;
        }
        else{
            // retrieve the notification Id if exists , session might be resumed
            String notificationId = NotificationLogStore.getNotificationFlag(this);
            // valid notification id
            if(notificationId!=null && !notificationId.equals("na")) {
                NotificationLogStore.trackOpened(this, notificationId, false, false, System.currentTimeMillis() / 1000);
                NotificationLogStore.resetNotificationFlag(this);
                resetFlag = 1;
            }

            notificationId = NotificationLogStore.getLocalFlag(this);
            if(notificationId!=null && !notificationId.equals("na")) {
                NotificationLogStore.trackOpened(this, notificationId, false, true, System.currentTimeMillis() / 1000);
                NotificationLogStore.resetLocalFlag(this);
                resetFlag = 1;
            }
        }



        // check for internal refererr
        if (getIntent().hasExtra("appEndpoint")) {
            storeInternalReferral(getIntent());
        } else {
            Log.e("CoreSDK/Main","No app endpoint present");
        }

        // The payload is stored unchanged under Referral_analytics_data in the Internal_referrer
        // group.
        if(getIntent().hasExtra("analyticspayload")){
            storeAnalyticsReferral(getIntent());
        }


        if(resetFlag==1){
            // Tracking is scheduled against the endpoint string resource, the same base URL that
            // the network methods below build on.
            NotificationLogStore.scheduleTracking(this,getString(R.string.endpoint));
        }


        NotificationManager manager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted each time the activity resumes. The badge
        // is reset right after.
        manager.cancelAll();

        // A new BadgeManager is created on every resume, replacing the previous one.
        badgeManager = new BadgeManager(this);
        badgeManager.resetBadge();




        Log.e("CoreSDK/Main","on resume took "+(System.currentTimeMillis()-start));
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the next onResume read the extras of this intent
        // instead of the intent that first launched the activity.
        setIntent(intent);
    }

    @Override
    protected void onStart() {
        Log.e("CoreSDK/Main","onstart called");
        long start = System.currentTimeMillis();

        super.onStart();



        NotificationManager manager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Same cancelAll as in onResume, so posted notifications are also cleared on start.
        manager.cancelAll();

        Log.e("CoreSDK/Main","on start took "+(System.currentTimeMillis()-start));
    }


    @Override
    protected void onStop() {
        // Closes the store opened in onCreate before the base class stops.
        persistentStore.close();
        Log.d("pdb","Android layer sqlite closed successfully");
        super.onStop();
    }


    @Override
    protected void onPause(){
        Log.d("Coresdk","on pause is called on activity");
        super.onPause();
        isResumed = false;
    }


    @Override
    public void onCreate(Bundle bundle) {
        Log.e("CoreSDK/Main","On create started");
        long startTime = System.currentTimeMillis();
        super.onCreate(bundle);

        // These UnityTrampoline statics must be set before anything calls the static helpers.
        // hasPermission, requestPermission and restartApp all read myContext or myBaseActivity
        // from here.
        UnityTrampoline.myActivity = this;
        UnityTrampoline.myContext = getApplicationContext();
        persistentStore = new PersistentDB(this);
        UnityTrampoline.persistentDB = persistentStore;
        UnityTrampoline.myBaseActivity = this;

        AssetManager assetManager = getAssets();

        InputStream istr;

        try {
            // ConfigData.db is read from the app's assets and handed to ComaConfig as a stream.
            // The stream is closed as soon as the constructor returns, so any reading ComaConfig
            // does has to happen inside the constructor.
            istr = assetManager.open("ConfigData.db");

            Log.d("download", "opened ConfigDB file");
            configStore = new ComaConfig(istr,this);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Set here as well as in onResume, so the flag is already true from creation.
        isResumed = true;

        Log.e("CoreSDK/Main","Time taken for on create "+ (System.currentTimeMillis()-startTime));

    }

    public void ensureListenerService(){

        // Starts ListenerService only when isServiceRunning finds no running service with that
        // class name. Repeated calls therefore do not start it again while it runs.
        if (!isServiceRunning(ListenerService.class)) {
            Intent serviceIntent = new Intent(this,ListenerService.class);
            startService(serviceIntent);
        }
    }

    /**
     * Builds a two-button dialog. The positive button finishes this activity; the negative button
     * only dismisses the dialog. A null title or message is left unset, while the button labels
     * are passed through as given.
     */
    public void showAlertDialog(String title,String msg,String positiveMsg,String negativeMsg){

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,R.style.AppCompatAlertDialogStyle);
        if(title!=null){
            alertDialog.setTitle(title);
        }
        if(msg!=null) {
            alertDialog.setMessage(msg);
        }


        alertDialog.setPositiveButton(positiveMsg, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                finish();
            }
        });

        alertDialog.setNegativeButton(negativeMsg,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alertDialog.show();

    }


    /**
     * Copies an asset to filePath, overwriting any existing file. An IOException is printed, and
     * the copy stops wherever it failed.
     */
    public void copyAssetToFile(String assetName,String filePath){
        Log.d("riley"," copying file from streaming asset utility called");

        AssetManager assetManager = getAssets();


        try {
            InputStream inputStream = assetManager.open(assetName);

            FileOutputStream outputStream = new FileOutputStream(filePath);

            ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
            FileChannel outputChannel = outputStream.getChannel();

            long size = 0;
            long transferred;
            // transferFrom writes at position size and returns 0 once the asset is exhausted. For
            // a 10000-byte asset the loop would typically move 4096, 4096 and then 1808 bytes
            // before stopping at 0.
            while ((transferred = outputChannel.transferFrom(inputChannel, size, 4096)) > 0) {
                size += transferred;
            }
            inputStream.close();
            outputStream.close();

            Log.d("riley"," copying file from streaming asset utility finished");


        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Persists the appEndpoint extra as Referral_url. When a data extra is present, its JSON
     * object is flattened into a string map stored under Referral_params. Both live in the
     * Internal_referrer group.
     */
    public void storeInternalReferral(Intent intent) {
        try {
            Log.d("CoreSDK/Main","Setting internal referral intent inside Unity Player native activity"+intent.getStringExtra("appEndpoint"));
            this.persistentStore.setString("Referral_url",intent.getStringExtra("appEndpoint"),"Internal_referrer",false);
            // add data
            if(intent.hasExtra("data")) {
                JSONObject dataObj = new JSONObject(intent.getStringExtra("data"));
                // construct map and pass it to DB to persist
                HashMap<String, String> data = new HashMap<String, String>();
                Iterator<String> keysIt = dataObj.keys();
                while(keysIt.hasNext()){
                    String key = keysIt.next();
                    // toString turns nested objects and arrays into their JSON text, so every
                    // stored value is a string. For example, {"a":1,"b":{"c":2}} stores a as "1"
                    // and b as {"c":2}.
                    String value = dataObj.get(key).toString();
                    data.put(key,value);
                }
                this.persistentStore.setStringMap(data,"Referral_params","Internal_referrer");
            }
        } catch (JSONException e) {
            Log.e("CoreSDK/Main","Issue while setting internal referer, exception is "+e);
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (focusCallback != null) {
            focusCallback.execute(hasFocus);
        }

    }

    public void storeAnalyticsReferral(Intent intent){
        this.persistentStore.setString("Referral_analytics_data",intent.getStringExtra("analyticspayload"),"Internal_referrer",false);
    }



    /**
     * Returns the greater of the stored old_temp_build_version and old_build_version, each
     * defaulting to "0.0" when missing.
     */
    public String getMinBuildVersion(){
        String tempBuildVersion = this.persistentStore.getValue("coma_load_op","old_temp_build_version",false);
        if(tempBuildVersion==null){
            tempBuildVersion = "0.0";
        }
        String buildVersion =  this.persistentStore.getValue("coma_load_op","old_build_version",false);
        if(buildVersion==null){
            buildVersion = "0.0";
        }

        // String.compareTo orders the versions character by character, and a tie picks the temp
        // value. For example, stored "1.2" and temp "1.3" give "1.3"; if both are missing the
        // result is "0.0".
        if(buildVersion.compareTo(tempBuildVersion)<=0 ){
            buildVersion =tempBuildVersion;
        }

        return buildVersion;
    }

    /**
     * Posts the stored app id, secret, game name and build version, the current config version and
     * getMinBuildVersion's result to the config endpoint. timeout is the OkHttp read timeout in
     * milliseconds. Only an HTTP 200 with a JSON-object body reaches ComaConfig.applyConfig; every
     * other outcome ends in ComaConfig.onConfigFetchFailed.
     */
    public void fetchComaConfig(int timeout){
        Log.d("CoreSDK/Main","Trigger initiated from android");
        String endPoint = getResources().getString(R.string.endpoint);
        String mmId = this.persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appId,true);
        String mmSecret = this.persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appSecret,true);
        String buildVersion = this.persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.buildVersionKey,false);
        String gameName = this.persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.gameNameKey,false);
        String oldBuildVersion = getMinBuildVersion();

        try {
            OkHttpClient client = new OkHttpClient().newBuilder()
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();
	    JSONObject payload = new JSONObject();
            MediaType mediaType = MediaType.parse("application/json");
            payload.put("mm_id", mmId);
            payload.put("mm_secret",mmSecret);
            payload.put("game_name",gameName);
            payload.put("build_version",buildVersion);
	    payload.put("config_version",ComaConfig.getConfigVersion());
            payload.put("old_build_version",oldBuildVersion);
            String fetchConfigUrl = endPoint + "/mmaadhar/getComaConfig";
            RequestBody body = RequestBody.create(mediaType, payload.toString());
            Request fetchRequest = new Request.Builder()
                    .url(fetchConfigUrl)
                    .method("POST", body)
                    .build();
            // enqueue returns at once. The callbacks below run later on an OkHttp worker thread,
            // not the main thread, and they pass the application context to ComaConfig.
            client.newCall(fetchRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("CoreSDK/Main","on failure is called : "+e);
                    ComaConfig.onConfigFetchFailed(UnityPlayerNativeActivity.this.getApplicationContext());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        Log.d("Coma","on response is called");
			// Any status other than 200 is handled as a failure, including other 2xx codes.
			if(response!=null && response.body()!=null && response.code()==200) {
                            JSONObject decodedReponse = new JSONObject(response.body().string());
                            ComaConfig.applyConfig(decodedReponse,UnityPlayerNativeActivity.this.getApplicationContext());
                        }
                        else {
			    if(response!=null) {
				Log.e("Coma", "Response was a failure with status code " + response.code());
				// Closing the response releases its connection, since the body is not read on this
				// path.
				response.close();
			     } else {
				Log.e("Coma","Response from coma is null ! ");}
                            ComaConfig.onConfigFetchFailed(UnityPlayerNativeActivity.this.getApplicationContext());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("CoreSDK/Main","JSON Exception"+e);
                        ComaConfig.onConfigFetchFailed(UnityPlayerNativeActivity.this.getApplicationContext());
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("CoreSDK/Main","JSON Exception"+e);
            ComaConfig.onConfigFetchFailed(getApplicationContext());
        }

    }

    /**
     * Returns the package names in List.toString form, for example "[com.a, com.b]", not as a JSON
     * array.
     */
    public String getInstalledPackageNames(){
        List<String > installedPackages = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
           installedPackages.add(packageInfo.packageName);
        }
        return installedPackages.toString();

    }

    /**
     * Returns true unless getPackageInfo throws NameNotFoundException for the given package name.
     */
    public boolean isPackageInstalled(String namespace){
        boolean foundNameSpace = true;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfo(namespace, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            foundNameSpace = false;
        }
        return foundNameSpace;
    }


    public void openAppSettings(){
        // Targets this app's own system details page through a package: URI built from
        // getPackageName.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }




    public boolean areNotificationsEnabled(){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Reads the user's app-level notification switch through the support library's compat
        // check.
        return notificationManagerCompat.areNotificationsEnabled();
    }


    /**
     * Returns the installed versionCode of the com.google.android.gms package, or -1 when that
     * package is absent.
     */
    public int getGooglePlayServicesVersion(){
            PackageManager pm = getPackageManager();
            int googleServicesVersion = -1;
            try {
                PackageInfo packageInfo = pm.getPackageInfo("com.google.android.gms", 0);
                googleServicesVersion = packageInfo.versionCode;
                return googleServicesVersion;
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("CoreSDK/Main", "google play service package name not found");
            }
            return googleServicesVersion;

    }




    @Override
    protected void onDestroy() {
        // Each task is cancelled only if it was started. cancel(true) allows a task still inside
        // doInBackground to be interrupted.
        if(uploadTask!=null){
            uploadTask.cancel(true);
        }
        if(downloadTask!=null){
            downloadTask.cancel(true);
        }
        // Stops the service that ensureListenerService may have started.
        stopService(new Intent(this, ListenerService.class));
        //unregister unread count receiver for freshchat
        getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(unreadCountReceiver);
        if(restoreIdReceiver!=null){
            // restoreIdReceiver may already have unregistered itself after receiving a restore id.
            // LocalBroadcastManager ignores a receiver that is no longer registered.
            getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(restoreIdReceiver);
        }

        // Clearing the static callback means a later permission result cannot reach the Unity
        // lambda of this destroyed activity.
        permissionCallback = null;

        super.onDestroy();
    }


    /**
     * An empty restoreId means the user has none yet. The SDK is given the user id alone, and a
     * one-shot receiver waits for it to generate a restore id. Any other value, including null,
     * goes to the else branch and is passed straight to identifyUser.
     */
    public void identifyFreshchatUser(String mmId,String restoreId) {
        if("".equals(restoreId)){
            Freshchat.getInstance(getApplicationContext()).identifyUser(mmId, null);
            freshchatUserId = mmId;
            restoreIdReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("CoreSDK/Main","Fresh chat restore id onreceive called");
                    // Reads the restore id the SDK has just generated from its current user.
                    freshchatRestoreId = Freshchat.getInstance(UnityPlayerNativeActivity.this.getApplicationContext()).getUser().getRestoreId();
                    Log.d("CoreSDK/Main","restore id after the onreceive called is "+ freshchatRestoreId);
                    // call identify again with restore id
                    LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(UnityPlayerNativeActivity.this.getApplicationContext());
                    // Unregistering before identifying again makes the receiver act once, even if
                    // the SDK broadcasts again after the second identifyUser.
                    mgr.unregisterReceiver(restoreIdReceiver);
                    Freshchat.getInstance(UnityPlayerNativeActivity.this.getApplicationContext()).identifyUser(freshchatUserId, freshchatRestoreId);
                    // persist the restore id
                    UnityPlayerNativeActivity.this.persistentStore.setString("freshchat_restore_id",freshchatRestoreId,"freshchat",false);
                }
            };
            IntentFilter filter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(getApplicationContext());
            // Registered on the application-context LocalBroadcastManager, the same instance that
            // getLocalBroadcastManager returns and that onDestroy unregisters from.
            mgr.registerReceiver(restoreIdReceiver, filter);
        } else{
            Freshchat.getInstance(getApplicationContext()).identifyUser(mmId,restoreId);
            this.freshchatRestoreId = restoreId;
            this.freshchatUserId =mmId;
        }

    }

    public void setFreshchatUserProperty(String key,String value){
        Log.d("CoreSDK/Main","set meta data is called");
        Freshchat.getInstance(getApplicationContext()).setUserProperty(key,value);
    }

    public void showFreshchatConversations(){
        Log.d("CoreSDK/Main","Showing fresh chat conversation ");
        Freshchat.showConversations(getApplicationContext());
    }

    public void showFreshchatFaqs(){
        Log.d("CoreSDK/Main","Showing fresh chat faqs");
        Freshchat.showFAQs(getApplicationContext());
    }

    /**
     * Runs on the thread pool. It gzips the database at dbPath into gzPath, then posts the whole
     * archive as Base64, with the stored id and secret, to the upload endpoint. The outcome is
     * only logged; nothing is reported to Unity.
     */
    private class UploadPdbTask extends AsyncTask<Void,Void,Void> {
        Context context;
        String dbPath;
        String gzPath;

        public UploadPdbTask(Context context,String dbPath,String gzPath){
            this.context = context;
            this.dbPath = dbPath;
            this.gzPath = gzPath;
        }


        @Override
        protected Void doInBackground(Void... params){
            try {
                // first we need to zip this database and save it as temp pdb file
                FileInputStream in = new FileInputStream(this.dbPath);
                FileOutputStream out = new FileOutputStream(this.gzPath,false);
                // gzPath is opened without append, so each upload overwrites the previous
                // temporary archive.
                GZIPOutputStream gzout = new GZIPOutputStream(out);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = in.read(buffer)) != -1) {
                    gzout.write(buffer, 0, length);
                }
                // gzout is closed before the file is read back below, because closing writes the
                // gzip trailer the archive needs.
                gzout.close();
                out.close();
                in.close();

                // read bytes from gzpPath and convert them to base 64 and upload to coma server
                File gzippedFile = new File(this.gzPath);
                String mmId = persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appId,true);
                String mmSecret = persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appSecret,true);
                String endPoint =  getResources().getString(R.string.endpoint);
                String url = endPoint+"/dbGodsView/upload";

                // read contents of the file to send
                FileInputStream fis = new FileInputStream(gzippedFile);
                // The buffer is sized from the archive's length, cast to int, so the Base64 string
                // below covers the file in one piece.
                byte[] gzippedData = new byte[(int)gzippedFile.length()];
                fis.read(gzippedData);
                fis.close();
                // NO_WRAP keeps the Base64 text free of line breaks inside the JSON string.
                String base64data = Base64.encodeToString(gzippedData,Base64.NO_WRAP);

                // send it to  endpoint
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .readTimeout(10000, TimeUnit.MILLISECONDS)
                        .build();
                JSONObject jsonArgs = new JSONObject();
                MediaType mediaType = MediaType.parse("application/json");
                jsonArgs.put("mmid",mmId);
                jsonArgs.put("mmsecret",mmSecret);
                jsonArgs.put("type","PDB");
                jsonArgs.put("data",base64data);

                RequestBody body = RequestBody.create(mediaType, jsonArgs.toString());
                Request requestToMakeCallToPDM = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();

                // The request is enqueued, so doInBackground returns before the upload finishes,
                // and these callbacks run on an OkHttp thread.
                client.newCall(requestToMakeCallToPDM).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("CoreSDK/Main","on failure of PDB upload is called");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if(response!=null  && response.body()!=null) {
                                JSONObject decodedReponse = new JSONObject(response.body().string());
                                // getBoolean throws JSONException when success is missing or not a
                                // boolean, and the catch below logs it.
                                if(decodedReponse.getBoolean("success")){
                                    Log.d("CoreSDK/Main","Response for uploading pdb is success");
                                }
                                else{
                                     Log.e("CoreSDK/Main","Response for uploading pdb is false"+response.body().toString());
                                }
                            }
                            else{
                                Log.e("CoreSDK/Main","Uploading pdb failed");
                            }
                       } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("CoreSDK/Main", "JSON Exception" + e);
                        }
                        }
                });

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("CoreSDK/Main","gzipped file not found"+e);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("CoreSDK/Main","exception "+e);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("CoreSDK/Main","json exception"+e);
            }

            return null;
        }
    }


    /**
     * Asks the server for the stored PDB, writes the Base64-decoded gzip to gzPath and inflates it
     * over dbPath. The callback gets true only after the database file has been fully written, and
     * false on every failure path. The constructor takes gzPath before dbPath, the reverse of
     * UploadPdbTask's order.
     */
    private class DownloadPdbTask extends AsyncTask<Void,Void,Void> {
        Context context;
        String dbPath;
        String gzPath;
        UnityLambdaHolder_Bool callback;

        public DownloadPdbTask(Context context,String gzPath,String dbPath,UnityLambdaHolder_Bool callback){
            this.context = context;
            this.dbPath = dbPath;
            this.gzPath = gzPath;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params){
            try {
                String mmId = persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appId,true);
                String mmSecret = persistentStore.getValue(PersistentDB.defaultTag,PersistentDB.appSecret,true);
                String endPoint =  getResources().getString(R.string.endpoint);
                String url = endPoint+"/dbGodsView/prepareAssetBundlesForDownload";
                OkHttpClient client = new OkHttpClient().newBuilder()
                        .readTimeout(10000, TimeUnit.MILLISECONDS)
                        .build();
                JSONObject jsonObject = new JSONObject();
                MediaType mediaType = MediaType.parse("application/json");
                jsonObject.put("mmid",mmId);
                jsonObject.put("mmsecret",mmSecret);
                jsonObject.put("type","PDB");

                RequestBody body = RequestBody.create(mediaType, jsonObject.toString());
                Request requestToMakeCallToPDM = new Request.Builder()
                        .url(url)
                        .method("POST", body)
                        .build();

                client.newCall(requestToMakeCallToPDM).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d("CoreSDK/Main","on failure of PDB prepareAssetBundlesForDownload is called");
                        // A network failure reports false to Unity.
                        callback.execute(false);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            if(response!=null  && response.body()!=null) {
                                JSONObject decodedReponse = new JSONObject(response.body().string());
                                if(decodedReponse.getBoolean("success")){
                                    // write the gzipped pdb to the temp file, then unzip it into the db path
                                    Log.d("CoreSDK/Main","Response for prepareAssetBundlesForDownload pdb is success");
                                    // The data field is decoded with the same NO_WRAP Base64 that
                                    // the upload uses, then written to gzPath as a gzip archive.
                                    byte[] base64decodedData = Base64.decode(decodedReponse.getString("data"), Base64.NO_WRAP);
                                    FileOutputStream tempOutstream = new FileOutputStream(DownloadPdbTask.this.gzPath, false);
                                    tempOutstream.write(base64decodedData);
                                    tempOutstream.close();
                                    FileInputStream tempInStream = new FileInputStream(DownloadPdbTask.this.gzPath);
                                    GZIPInputStream gzStream = new GZIPInputStream(tempInStream);
                                    // dbPath is opened without append, so the inflated database
                                    // replaces the existing file. The callback below runs only
                                    // after this loop finishes.
                                    FileOutputStream finalOutFile = new FileOutputStream(DownloadPdbTask.this.dbPath, false);
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    while ((len = gzStream.read(buffer)) != -1) {
                                        finalOutFile.write(buffer, 0, len);
                                    }
                                    tempInStream.close();
                                    finalOutFile.close();
                                    gzStream.close();

                                    DownloadPdbTask.this.callback.execute(true);
                                }
                                else{
                                    Log.e("CoreSDK/Main","Response for prepareAssetBundlesForDownload pdb is false"+response.body().toString());
                                    DownloadPdbTask.this.callback.execute(false);
                                }
                            }
                            else{
                                Log.e("CoreSDK/Main","Downloading pdb failed");
                                DownloadPdbTask.this.callback.execute(false);
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            Log.e("CoreSDK/Main", "JSON Exception" + e);
                            DownloadPdbTask.this.callback.execute(false);
                        }
                    }
                });

            }  catch (JSONException e) {
                e.printStackTrace();
                Log.e("CoreSDK/Main","json exception"+e);
                callback.execute(false);
            }
            return null;
        }
    }

    public void uploadPdb(){
        // Upload and download share TempPDB.db.gz in the files directory as scratch space and
        // PersistentData.db as the database file.
        uploadTask = new UploadPdbTask(this,getFilesDir().getAbsolutePath()+"/PersistentData.db",getFilesDir().getAbsolutePath()+"/TempPDB.db.gz");
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void startPdbDownload(UnityLambdaHolder_Bool callback){
        // Arguments follow DownloadPdbTask's order: the temporary archive first, then the database
        // path it overwrites.
        downloadTask = new DownloadPdbTask(this,getFilesDir().getAbsolutePath()+"/TempPDB.db.gz",getFilesDir().getAbsolutePath()+"/PersistentData.db",callback);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    public void shareToApp(String message,String appName){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // message is sent as plain text through ACTION_SEND. The branches below decide only which
        // app receives it.
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        if(appName!=null && !appName.equals("")) {
            PackageManager pm = getPackageManager();

            try {
                // "whatsapp" and "facebook" target that app directly. If it is not installed,
                // NameNotFoundException is logged and nothing is shared. Any other non-empty name
                // opens the system chooser; a null or empty name shares nothing.
                switch (appName){
                    case "whatsapp":
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        intent.setPackage("com.whatsapp");
                        startActivity(intent);
                        break;
                    case "facebook":
                        pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        intent.setPackage("com.facebook.katana");
                        startActivity(intent);
                        break;
                    default:
                        startActivity(Intent.createChooser(intent, "Select app to share"));
                }


            } catch (PackageManager.NameNotFoundException e) {
                Log.d("social","package not found");
                e.printStackTrace();
            }


        }
    }


    /**
     * One-off query: the callback receives the SDK's unread count once, whatever status the SDK
     * reports.
     */
    public void getUnreadCount(UnityLambdaHolder_Float callback){
        Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
            @Override
            public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int i) {
                callback.execute(i);
            }
        });
    }

    /**
     * Runs on each message-count broadcast and queries the count again asynchronously.
     * unreadCountCallback therefore receives the SDK's current value, not data carried by the
     * broadcast.
     */
    private BroadcastReceiver unreadCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Freshchat.getInstance(getApplicationContext()).getUnreadCountAsync(new UnreadCountCallback() {
                @Override
                public void onResult(FreshchatCallbackStatus freshchatCallbackStatus, int i) {
                    if(unreadCountCallback!=null) {
                        unreadCountCallback.execute(i);
                    }
                }
            });
        }
    };

    public void registerUnreadListener(UnityLambdaHolder_Float callback){
        this.unreadCountCallback = callback;

        IntentFilter intentFilter = new IntentFilter("com.freshchat.consumer.sdk.MessageCountChanged");
        // Unregistering before registering keeps a single registration when registerUnreadListener
        // is called more than once. Otherwise LocalBroadcastManager would deliver each broadcast
        // once per registration.
        getLocalBroadcastManager(getApplicationContext()).unregisterReceiver(unreadCountReceiver);
        getLocalBroadcastManager(getApplicationContext()).registerReceiver(unreadCountReceiver, intentFilter);

    }

    /**
     * Always goes through the application context, so a caller passing either the activity or the
     * application gets the same manager instance.
     */
    public static LocalBroadcastManager getLocalBroadcastManager(Context context){
        return LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    // permission methods

    public static boolean hasPermission(String permission) {
        // Below API 23 (M), permissions are granted at install, so the method returns true without
        // checking. Otherwise it checks through the context set in onCreate.
        Context context = UnityTrampoline.myContext;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Schedules this activity to start 100 ms from now through an RTC alarm, then ends the process
     * with System.exit(0), so the alarm brings the app back in a fresh process.
     */
    public void restartApp(){

            Context context = UnityTrampoline.myContext;

            Intent mStartActivity = new Intent(context, UnityPlayerNativeActivity.class);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
    }


    /**
     * Reports through callback. onRequestPermissionsResult sends 1 when granted and 0 when denied.
     * This method itself sends 2 when the permission was asked before and the system offers no
     * rationale, and 0 immediately below API 23. The callback is kept in a static field because
     * the result arrives later, in onRequestPermissionsResult.
     */
    public static void requestPermission(String permission,String permissionName,UnityLambdaHolder_Float callback) {
        Context context = UnityTrampoline.myContext;
        Activity mActivity = UnityTrampoline.myBaseActivity;
        permissionCallback = callback;
        pendingPermissionName = permissionName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // asking permission
            if (mActivity.shouldShowRequestPermissionRationale(permission)) {

                // give them the opportunity to show reason
                Log.d("Permission: ", "have opportunity to show user reason");
                 mActivity.requestPermissions(new String[]{permission}, UnityPlayerNativeActivity.permissionRequestCode);
            }
            else{
                // This static method has no activity fields, so it opens its own PersistentDB.
                // Each branch below closes it.
                PersistentDB pdb = new PersistentDB(context);
                // With no rationale, the AppPermissions record tells a first request from a later
                // one. With no key yet, the method asks and records the key. With the key present,
                // it treats the permission as permanently denied. For example, the first call
                // shows the dialog; after a never-ask-again denial, the next call returns 2
                // without any dialog.
                if (!pdb.containsKey("AppPermissions",permission,false)){
                    Log.d("Permission", "going to ask permission");
                    mActivity.requestPermissions(new String[]{permission}, UnityPlayerNativeActivity.permissionRequestCode);
                    pdb.setBoolean(permission,true,"AppPermissions",false);
                    pdb.close();
                }
                else{
                    Log.d("permission", "permission permanently denied");
                    pdb.close();
                    if(UnityPlayerNativeActivity.permissionCallback!=null){
                        UnityPlayerNativeActivity.permissionCallback.execute(2.0F);
                    }
                }
            }
        }
        else {
            // API is below 23, runtime permissions are not requested
            if(UnityPlayerNativeActivity.permissionCallback!=null){
                UnityPlayerNativeActivity.permissionCallback.execute(0.0F);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("Permission","onRequestPermissionsResult called with "+requestCode);
        if (requestCode == UnityPlayerNativeActivity.permissionRequestCode) {
            // Only a single granted result counts as success. A cancelled request arrives with an
            // empty grantResults and reports 0.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // completed
                if(UnityPlayerNativeActivity.permissionCallback!=null){
                    UnityPlayerNativeActivity.permissionCallback.execute(1.0F);
                }
            } else {

                if(UnityPlayerNativeActivity.permissionCallback!=null){
                    UnityPlayerNativeActivity.permissionCallback.execute(0.0F);
                }

            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matching is by fully qualified class name. On Android 8 and later, getRunningServices
        // lists only this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


}
