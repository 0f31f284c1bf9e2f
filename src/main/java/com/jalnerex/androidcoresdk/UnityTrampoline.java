/*
 * Static entry points for the Unity side of the game, each forwarding to the activity, the shared
 * PersistentDB or a helper class. It keeps the activity, context and database as static fields and
 * assigns none of them itself. They must therefore be set before any wrapper that reads them is
 * called, or that call throws NullPointerException. Results flow the other way through the
 * UnityLambdaHolder interfaces and the UnityBridge object, which receive them from background work
 * such as GCM registration, screen events and ad id lookup.
 */
package com.jalnerex.androidcoresdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class UnityTrampoline {
    /**
     * Read by most wrappers below; null until it is assigned from outside this class.
     */
    public static UnityPlayerNativeActivity myActivity;
    public static Context myContext;
    /**
     * Every persistent-store wrapper below delegates to this one instance, including the in-memory
     * clear callbacks set on it.
     */
    public static PersistentDB persistentDB;
    public static Activity myBaseActivity;

    public static String TAG = "MM/TRAMP";
    /**
     * The default bridge only logs each event, so results arriving before SetUnityBridge is called
     * are logged and otherwise lost.
     */
    public static UnityBridge bridge = new UnityBridge() {
        @Override
        public void OnGCMToken(String token) {
            Log.d(TAG, "OnGCMToken called with " + token);
        }

        @Override
        public void OnGCMTokenFailed() {
            Log.d(TAG, "OnGCMTokenFailed called");
        }

        @Override
        public void OnInterrupt(String detail) {
            Log.d(TAG, "OnInterrupt called");
        }
    };

    /**
     * Replaces the bridge for all later events; RegistrationIntentService reads the field at the
     * moment it reports, so whichever bridge is in place then receives the token.
     */
    public static void SetUnityBridge(UnityBridge b) {
        bridge = b;
    }

    /**
     * key and value are parallel arrays passed as they are; how they pair up and what invalidate
     * does are decided by PersistentDB.insertValues.
     */
    public static void setInPersistentDB(String tag, String[] key, String[] value, String mapName, boolean invalidate){
        persistentDB.insertValues(tag, key, value, mapName, invalidate);
    }

    public static String getFromPersistentDB(String tag, String[] keys, boolean clear){
        return persistentDB.getValues(tag, keys, clear);
    }

    public static String getTagFromPersistentDB(String tag){
        return persistentDB.getAllValuesForTag(tag);
    }

    public static String getMapFromPersistentDB(String tag, String mapName){return persistentDB.getValuesByPrefix(tag, mapName);}

    public static boolean hasInPersistentDB(String tag, String keys, boolean clear){
        return persistentDB.containsKey(tag, keys, clear);
    }

    public static void deleteInPersistentDB(String tag, String keys, boolean clear){
        persistentDB.removeKey(tag, keys, clear);
    }

    public static void deleteTagInPersistentDB(String tag){
        persistentDB.removeTag(tag);
    }

    public static void deleteMapInPersistentDB(String tag, String mapName){
        persistentDB.removeMap(tag, mapName);
    }

    public static void triggerComaSync(int timeout){
        myActivity.fetchComaConfig(timeout);
    }


    public interface UnityLambdaHolder_StringStringBool{
        void execute(String arg1, String arg2, boolean arg3);
    }

    public interface UnityLambdaHolder_Float{
        void execute(float eta);
    }

    public interface UnityLambdaHolder_BoolLong{
        void execute(boolean status, long size);
    }

    public interface UnityLambdaHolder_Bool{
        void execute(boolean status);
    }

    public interface UnityLambdaHolder{
        void execute();
    }

    /**
     * Stores the callback on the database object rather than here, so it is tied to the current
     * persistentDB instance and is lost if that field is replaced.
     */
    public static void setPersistentDBClearInMemoryLambda(UnityLambdaHolder_StringStringBool lambdaHolder){
        persistentDB.clearInMemoryCallback = lambdaHolder;
    }


    public static void setPersistentDBClearMapInMemoryLambda(UnityLambdaHolder_StringStringBool lambdaHolder){
        persistentDB.clearMapInMemoryCallback = lambdaHolder;
    }

    /**
     * ensureListenerService is called before the callback is stored, and
     * PowerButtonBroadcastReceiver then runs the stored callback on each screen-off broadcast.
     * Passing null turns the handler off.
     */
    public static void setScreenOffHandler(UnityLambdaHolder lambdaHolder){
        myActivity.ensureListenerService();
        UnityPlayerNativeActivity.screenOffCallback = lambdaHolder;
    }

    /**
     * Same as the screen-off handler, for screen-on broadcasts.
     */
    public static void setScreenOnHandler(UnityLambdaHolder lambdaHolder){
        myActivity.ensureListenerService();
        UnityPlayerNativeActivity.screenOnCallback = lambdaHolder;
    }

    public static void setOnFocusChangedHandler(UnityLambdaHolder_Bool lambdaHolder){
        UnityPlayerNativeActivity.focusCallback = lambdaHolder;
    }

    /**
     * Turns both outcomes into one callback of (id, error, limitAdTracking). Success gives (id,
     * "", flag), and a null id gives ("", "Could not get Google AID", false). An error gives ("",
     * message, false), or a fixed message when message is null. An empty first argument therefore
     * marks failure.
     */
    public static void fetchGoogleAID(final UnityLambdaHolder_StringStringBool callback){
        GoogleAidFetcher.fetchAid(new GoogleAidFetcher.AidCallback() {
            @Override
            public void OnGoogleAIDFetched(String id, boolean limitAdTracking) {
                if(id != null){
                    callback.execute(id, "", limitAdTracking);
                }
                else{
                    callback.execute("", "Could not get Google AID", false);
                }
            }

            @Override
            public void OnError(String message) {
                if (message != null) {
                    callback.execute("", message, false);
                }
                else{
                    callback.execute("", "Could not get Google AID - Error", false);
                }
            }
        }, myContext);
    }

    /**
     * True only for ConnectionResult.SUCCESS; a user-resolvable error and an unsupported device
     * both return false and differ only in the log line.
     */
    public static boolean isGooglePlayServicesAvailable() {
        GoogleApiAvailability ga = GoogleApiAvailability.getInstance();
        int result = ga.isGooglePlayServicesAvailable(myContext);
        if(result != ConnectionResult.SUCCESS) {
            if(ga.isUserResolvableError(result)) {
                Log.d(TAG, "UserResolvableError encountered in checking for google play services.");
            }
            else {
                Log.d(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    public static void copyFileFromStreamingAssetsToPath(String filepath, String finalPathWithFilename){
        myActivity.copyAssetToFile(filepath, finalPathWithFilename);
    }

    public static boolean getIfAppIsInstalledOrNot(String pkgName){
        return myActivity.isPackageInstalled(pkgName);
    }
    public static void OpenPhoneSettings(){myActivity.openAppSettings();}
    public static boolean checkIfNotificationEnabled(){
        return myActivity.areNotificationsEnabled();
    }

    /**
     * Starts the registration service from the UI thread using the stored context; the token or
     * failure comes back later through bridge, not as a return value.
     */
    public static void registerForGCM(final String senderID) {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(myContext, RegistrationIntentService.class);
                intent.putExtra("senderID", senderID);
                myContext.startService(intent);
            }
        });
    }

    /**
     * Passes every argument unchanged to LocalNotificationScheduler, using the stored context.
     */
    public static void scheduleLocalNotification(int placementId, String tag, int seconds, String campaign, String notificationType, boolean triggerOnUnlock, String notificationPayload){
        LocalNotificationScheduler.scheduleNotification(myContext, placementId, tag, seconds, campaign, notificationType, triggerOnUnlock, notificationPayload);
    }

    public static void cancelLocalNotification(int nID){
        LocalNotificationScheduler.cancelNotification(myContext, nID);
    }

    /**
     * These are static calls on the activity class, so unlike most wrappers they do not read
     * myActivity.
     */
    public static void requestPermission(String pm, String message, UnityLambdaHolder_Float callback){
        UnityPlayerNativeActivity.requestPermission(pm, message, callback);
    }

    public static boolean checkPermission(String pm){
        return UnityPlayerNativeActivity.hasPermission(pm);
    }

    public static String getRootDir(){
        return myActivity.getFilesDir().getAbsolutePath();
    }

    public static void gzipAndUploadPersistent(){
        myActivity.uploadPdb();
    }

    public static void downloadAndUnzipPersistent(UnityLambdaHolder_Bool cb){
        myActivity.startPdbDownload(cb);
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the stored context's content resolver.
     */
    public static String getAndroidId(){
        return Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    //freshchat related

    public static void setFreshChatUserId(String mmId, String restoreId){
        myActivity. identifyFreshchatUser(mmId, restoreId);
    }

    public static void showFreshChatConversations(){
        myActivity.showFreshchatConversations();
    }

    public static void showFreshChatFAQs(){
        myActivity.showFreshchatFaqs();
    }

    public static void setFreshChatUnreadCountHandler(UnityLambdaHolder_Float fresh_cb){
        myActivity.registerUnreadListener(fresh_cb);
    }

    public static void getFreshChatUnreadCount(UnityLambdaHolder_Float fresh_inner_cb){
        myActivity.getUnreadCount(fresh_inner_cb);
    }

    public static void setUserMetaData(String key, String value){
        myActivity.setFreshchatUserProperty(key, value);
    }


    //exit game dialog methods
    public static void showExitDialog(String title, String content, String yesBtn, String noBtn){
        myActivity.showAlertDialog(title, content, yesBtn, noBtn);
    }


    public static String getNetworkConnectionType(){
        return NetworkConnectionHelper.getConnectionType(myContext);
    }

    /**
     * Receives the asynchronous GCM token result and interrupt details; SetUnityBridge installs an
     * implementation.
     */
    public interface UnityBridge {
        void OnGCMToken(String token);
        void OnGCMTokenFailed();
        void OnInterrupt(String detail);
    }

    public static void share(String appname, String message){
        // Argument order is swapped here: shareToApp takes the message first and the app name
        // second.
        myActivity.shareToApp(message, appname);
    }

    public static String getListOfInstalledApps(){
        return myActivity.getInstalledPackageNames();
    }

    public static int getGooglePlayServiceVersion(){
        return myActivity.getGooglePlayServicesVersion();
    }

    /**
     * These three asset-bundle wrappers use the stored context and not the activity, so they need
     * myContext set but not myActivity.
     */
    public static void migrateAssetBundles(){
        AssetBundleMigrator.migrateBundles(myContext);
    }

    public static void clearTempComaAndAssetBundleForUpdation(){
        AssetBundleMigrator.clearTempBundles(myContext);
    }

    public static void startAssetBundleDownload(){
        AssetBundleDownloader.startDownload(myContext);
    }

    public static void restartGame(){myActivity.restartApp();}
}
