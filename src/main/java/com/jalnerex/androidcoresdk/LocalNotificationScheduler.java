/*
 * Turns notification payloads carried in a Bundle into posted Android notifications, and schedules
 * or cancels delayed local ones through AlarmManager. scheduleNotification packs a JSON payload
 * into an alarm intent for LocalNotificationAlarmReceiver, and processBundle reads bundles with
 * the same keys. processBundle picks the tracking ID and the numeric nId, builds click, delete and
 * button PendingIntents, and then chooses a standard, big-text, big-picture or custom layout.
 * Images come either from the app's assets under NotificationImages/, loaded at once, or from a
 * URL through ImageLoadTask, whose onPostExecute finishes the post. Every posted notification goes
 * through postNotification, which updates the badge before handing it to NotificationManager.
 */
package com.jalnerex.androidcoresdk;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers use the shared object from getInstance for the posting methods; the scheduling,
 * cancelling and conversion helpers are static and need no instance.
 */
public class LocalNotificationScheduler {

    /**
     * Created lazily by the first getInstance call and then kept in this static field for as long
     * as the class stays loaded.
     */
    private static LocalNotificationScheduler instance = null;
    /**
     * Replaced by a new BadgeManager on every postNotification call, so it only ever refers to the
     * one made for the latest notification.
     */
    private BadgeManager badgeUpdater;
    /**
     * Holds the most recently started download; starting another only replaces this reference, and
     * earlier tasks keep running and still post when they finish.
     */
    public LocalNotificationScheduler.ImageLoadTask imageTask;
    public static LocalNotificationScheduler getInstance(){
        if(instance == null){
            instance = new LocalNotificationScheduler();
        }
        return instance;
    }

    /**
     * Resolves a drawable name to a resource ID in the app's own package, falling back to
     * "app_icon" when the name is null or matches no drawable. For example "small_icon" gives its
     * own ID if such a drawable exists, and an unknown name gives the ID of app_icon; if app_icon
     * is also absent, getIdentifier returns 0.
     */
    private static int getIconResource(Context context, String drawableName){
        if(drawableName != null){
            // This first lookup only tests whether the name exists; the ID actually returned comes
            // from the second lookup at the end, using the name that may have been replaced.
            int resourceId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
            if(resourceId != 0){
                //we found a match for the drawable name
            } else {
                //no match found in drawable
                drawableName = "app_icon";
            }
        } else {
            drawableName = "app_icon";
        }

        Log.d("URP/NotifBuilder", "drawable name " + drawableName);

        return context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
    }

    /**
     * Updates the app badge and then shows the notification. A failure in the badge step is caught
     * and logged, so the notification is still shown. Android identifies a notification by the
     * (tag, nId) pair, so posting again with the same pair replaces the earlier one, while a
     * different tag with the same nId shows beside it.
     */
    public void postNotification(Context context, String tag, String notificationId, int nId, Notification notif){
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The badge manager receives nId as decimal text, e.g. 42 becomes "42".
        String placementid = String.valueOf(nId);

        try {
            badgeUpdater = new BadgeManager(context, notif);
            badgeUpdater.updateBadgeForNotification(1L, notificationId, placementid);
        } catch(Exception e) {
            e.printStackTrace();
            Log.e("URP/NotifBuilder", "badger Postnotification" + e);
        }

        // A null tag uses the untagged overload, so such notifications are keyed by nId alone.
        if(tag != null){
            mNotificationManager.notify(tag, nId, notif);
        } else {
            mNotificationManager.notify(nId, notif);
        }
    }

    /**
     * Builds and posts a notification for the "custom" type. With a bitmap it uses the
     * custom_notification_expanded layout showing the title, imagetext and image; without one it
     * posts a plain title/imagetext notification. It is called by processBundle with an asset
     * bitmap and by ImageLoadTask with a downloaded one, which is null if the download failed. A
     * missing required JSON key ends the method in the catch below, and nothing is posted.
     */
    public void postCustomNotification(Context context, String tag, String notificationId, int nId, JSONObject payloadObj, Bundle payload, Bitmap bmc){
        try {
            Log.d("URP/NotifBuilder", "inside custom notification ");

            if(bmc == null){
                Log.d("URP/NotifBuilder", "bmc is null");
            }

            boolean isExternal = false;

            Intent resultIntent;



            // The "primary" value picks which button's payload drives the main click: 2 selects
            // button2payload, and any other value, or no key, keeps button1payload.
            String buttonKey = "button1payload";

            if (payloadObj.has("primary")) {
                if (payloadObj.getInt("primary") == 2) {
                    buttonKey = "button2payload";
                }
            }

            // The click target takes one of three forms: a broadcast to an external action, the
            // app activity carrying appEndpoint and data, or a plain launch of the activity when
            // the button is absent or has no isExternal key.
            if (payloadObj.has(buttonKey)) {
                JSONObject buttonObj = payloadObj.getJSONObject(buttonKey);

                if (buttonObj.has("isExternal")) {
                    // For external buttons the "intent" string becomes the intent action, and
                    // setPackage limits delivery to receivers inside this app; nID and tag tell
                    // the receiver which notification was clicked.
                    if (buttonObj.getInt("isExternal") == 1) {

                        resultIntent = new Intent(buttonObj.getString("intent"));
                        resultIntent.setPackage(context.getPackageName());
                        resultIntent.putExtra("nID", nId);
                        resultIntent.putExtra("tag", payload.getString("tag"));
                        isExternal = true;

                        if (buttonObj.has("data")) {
                            // Only the string-valued members of data become extras; see
                            // addStringExtras.
                            resultIntent = addStringExtras(buttonObj.getJSONObject("data"), resultIntent);
                        }

                        resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                    } else {
                        // CLEAR_TOP together with SINGLE_TOP brings an existing instance of the
                        // activity forward and hands it the new intent, rather than stacking a
                        // second copy.
                        resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        if (buttonObj.has("appEndpoint")){
                            String appEndpoint = buttonObj.getString("appEndpoint");
                            resultIntent.putExtra("appEndpoint", appEndpoint);
                        }

                        if (buttonObj.has("data")) {
                            // For in-app targets the data object travels as one JSON string extra,
                            // not flattened into separate extras as on the external path.
                            resultIntent.putExtra("data", buttonObj.getJSONObject("data").toString());
                        }

                        resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                    }
                } else {
                    resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                    resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
            } else {
                resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }

            //Used to track the engagement event of a user who deletes a notification
            Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);

            // notificationID wins over localNotificationID. When neither is present no ID extra is
            // added here, unlike processBundle, which always has an ID.
            if(payload.containsKey("notificationID")){
                deleteIntent.putExtra("notificationID", payload.getString("notificationID"));
                resultIntent.putExtra("notificationID", payload.getString("notificationID"));
            } else if (payload.containsKey("localNotificationID")) {
                deleteIntent.putExtra("localNotificationID", payload.getString("localNotificationID"));
                resultIntent.putExtra("localNotificationID", payload.getString("localNotificationID"));
            }

            // A random request code keeps this delete PendingIntent from matching an earlier one
            // for the same receiver; with flags 0 a match would hand back the old intent with its
            // old extras.
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
                    context, NotificationLogStore.randomInt(), deleteIntent, 0);

            /*
            Used to create either a pendingintent to start an activity or broadcast depending
            on where nitification click is supposed to take you.
             */
            PendingIntent pIntent;

            // Activity clicks use nId as the request code with FLAG_UPDATE_CURRENT, so reposting
            // with the same nId refreshes the extras of the existing PendingIntent. Broadcast
            // clicks get a random code instead.
            if (isExternal == false) {
                pIntent = PendingIntent.getActivity(context, nId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pIntent = PendingIntent.getBroadcast(
                        context, NotificationLogStore.randomInt(), resultIntent, 0);
            }

            Uri soundToPlay;

            // The literal "default", or no sound key at all, selects the system default
            // notification tone; any other value is parsed as a sound URI.
            if (payloadObj.has("sound") && payloadObj.getString("sound") != null) {
                if (payloadObj.getString("sound").equals("default")) {
                    soundToPlay = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                } else {
                    soundToPlay = Uri.parse(payloadObj.getString("sound"));
                }
            } else {
                soundToPlay = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }

            Notification mNotification;

            if(bmc != null){
                Log.d("URP/NotifBuilder", "BMC is not null");
                RemoteViews expandedView = new RemoteViews(context.getPackageName(),
                        R.layout.custom_notification_expanded);

                expandedView.setTextViewText(R.id.notification_expanded_title,
                        EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")));

                expandedView.setTextViewText(R.id.notification_expanded_subtitle,
                        EmojiHelper.filterSupportedEmoji(payloadObj.getString("imagetext")));
                expandedView.setImageViewBitmap(R.id.notification_expanded_background, bmc);
                // Below API 24 the layout is attached with setContent; from API 24 on it uses
                // setCustomContentView, which that level introduced.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Notification.Builder builder = new Notification.Builder(context)
                            .setContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")))
                            .setContentText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("imagetext")))
                            .setSmallIcon(getIconResource(context, "small_icon"))
                            .setAutoCancel(true)
                            .setContentIntent(pIntent)
                            .setSound(soundToPlay)
                            .setContent(expandedView)
                            .setDeleteIntent(deletePendingIntent);

                    // On the pre-24 path a group key is set only on API 23, while the API 24+ path
                    // always sets it. The key is whatever BundleWrapper.getBooleanString returns
                    // for triggerOnUnlock, and notifications that share a key are grouped by the
                    // system.
                    if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                        builder.setGroup(BundleWrapper.getBooleanString(payload, "triggerOnUnlock", false));
                    }

                    mNotification = builder.build();

                    postNotification(context, tag, notificationId, nId, mNotification);
                } else {
                    postNotification(context, tag, notificationId, nId,
                            new Notification.Builder(context)
                                    .setContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")))
                                    .setContentText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("imagetext")))
                                    .setSmallIcon(getIconResource(context, "small_icon"))
                                    .setAutoCancel(true)
                                    .setContentIntent(pIntent)
                                    .setCustomContentView(expandedView)
                                    .setSound(soundToPlay)
                                    .setGroup(BundleWrapper.getBooleanString(payload, "triggerOnUnlock", false))
                                    .setDeleteIntent(deletePendingIntent)
                                    .build());
                }
            } else {
                // Without a bitmap there is no custom layout, but the text still comes from
                // "title" and "imagetext", not "subtitle".
                Notification.Builder builder = new Notification.Builder(context)
                        .setContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")))
                        .setContentText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("imagetext")))
                        .setSmallIcon(getIconResource(context, "small_icon"))
                        .setContentIntent(pIntent)
                        .setSound(soundToPlay)
                        .setAutoCancel(true)
                        .setDeleteIntent(deletePendingIntent);

                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M){
                    builder.setGroup(BundleWrapper.getBooleanString(payload, "triggerOnUnlock", false));
                }

                mNotification = builder.build();

                postNotification(context, tag, notificationId, nId, mNotification);
            }
        } catch (JSONException e){
            e.printStackTrace();
            Log.e("URP/NotifBuilder", "Error with json"+ e);
        }
    }

    /**
     * Returns null when the asset cannot be opened or when BitmapFactory cannot decode its bytes,
     * and callers pass that null on unchanged.
     */
    public Bitmap loadAssetBitmap(Context context, String fileName){

        Bitmap bitmap = null;

        AssetManager assetManager = context.getAssets();

        InputStream istr;

        try {
            istr = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("URP/NotifBuilder", "Could not decode the image " + fileName + " from streaming assets");
        }

        return bitmap;
    }

    /**
     * Entry point for a received payload bundle. A bundle with notificationPayload is read as a
     * JSON description that may include buttons and a layout type; a bundle without it is read
     * from flat keys (title, subtitle, smallIcon, bigStyle and so on) and always gets one Update
     * or Play action.
     */
    public void processBundle(Context context, Bundle payload){
        Log.d("URP/NotifBuilder", "hitting process bundle:"+payload.toString());

        /*
        tags for tracking events for local and push notifications differ. isLocalNotification
        identifies if the current notification is a local notification or not
         */
        boolean isLocalNotification = false;

        String notifId;

        // The ID used for tracking comes from notificationID, or from localNotificationID, which
        // also marks the bundle as local; when neither key is present a fresh value comes from
        // NotificationLogStore.randomHexString(32).
        if(payload.containsKey("notificationID")){
            notifId = payload.getString("notificationID");
        } else if (payload.containsKey("localNotificationID")) {
            notifId = payload.getString("localNotificationID");
            isLocalNotification = true;
        } else {
            notifId = NotificationLogStore.randomHexString(32);
        }

        if(payload.containsKey("notificationPayload")) {
            try {
                //nId is the notification id and the request code that keeps intents unique

                int nId;

                // The value is read through toString, so both the int extra written by
                // scheduleNotification and a string form work: Integer 7 becomes "7" and then 7. A
                // non-numeric value throws NumberFormatException, which the JSONException handler
                // below does not catch.
                if(payload.containsKey("placementid")){
                    nId = Integer.parseInt(payload.get("placementid").toString());
                } else {
                    nId = NotificationLogStore.randomInt();
                }

                String notificationPayload = payload.getString("notificationPayload");
                JSONObject payloadObj = new JSONObject(notificationPayload);

                Uri soundToPlay;

                if(payloadObj.has("sound") && payloadObj.getString("sound") != null){
                    if(payloadObj.getString("sound").equals("default"))
                    {
                        soundToPlay = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        soundToPlay = Uri.parse(payloadObj.getString("sound"));
                    }
                } else {
                    soundToPlay = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                // Every JSON-driven type except custom starts from this builder. The large icon is
                // the drawable named by "icon", with the same app_icon fallback as the small icon.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                        .setContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")))
                        .setContentText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("subtitle")))
                        .setSmallIcon(getIconResource(context, "small_icon"))
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), getIconResource(context,payloadObj.getString("icon"))))
                        .setSound(soundToPlay)
                        .setGroup(BundleWrapper.getBooleanString(payload, "triggerOnUnlock", false))
                        .setAutoCancel(true);

                String buttonKey = "button1payload";
                boolean isExternal = false;
                Intent resultIntent;

                if (payloadObj.has("primary")) {
                    if (payloadObj.getInt("primary") == 2) {
                        buttonKey = "button2payload";
                    }
                }

                // The main click uses a button payload only when numofbuttons is above 0. If the
                // selected button key exists, numofbuttons must exist too, or getInt throws and
                // nothing is posted.
                if (payloadObj.has(buttonKey) && payloadObj.getInt("numofbuttons") > 0) {
                    JSONObject buttonObj = payloadObj.getJSONObject(buttonKey);

                    if (buttonObj.has("isExternal")) {
                        if (buttonObj.getInt("isExternal") == 1) {
                            // Here the button's "intent" string is used as an intent action, as in
                            // postCustomNotification.
                            resultIntent = new Intent(buttonObj.getString("intent"));
                            resultIntent.setPackage(context.getPackageName());
                            resultIntent.putExtra("nID", nId);
                            resultIntent.putExtra("tag", payload.getString("tag"));
                            isExternal = true;

                            if (buttonObj.has("data")) {
                                resultIntent = addStringExtras(buttonObj.getJSONObject("data"), resultIntent);
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        } else {
                            resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (buttonObj.has("appEndpoint")){
                                String appEndpoint = buttonObj.getString("appEndpoint");
                                resultIntent.putExtra("appEndpoint", appEndpoint);
                            }

                            if (buttonObj.has("data")) {
                                resultIntent.putExtra("data", buttonObj.getJSONObject("data").toString());
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        }
                    } else {
                        resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                        resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                } else {
                    resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                    resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }

                //Used to track the engagement event of a user who deletes a notification
                Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);

                // The ID goes into the extra named after its source, so click and delete handlers
                // can tell push IDs from local ones.
                if(!isLocalNotification){
                    resultIntent.putExtra("notificationID", notifId);
                    deleteIntent.putExtra("notificationID", notifId);
                } else {
                    resultIntent.putExtra("localNotificationID", notifId);
                    deleteIntent.putExtra("localNotificationID", notifId);
                }

                /*
                Used to create either a pendingintent to start an activity or broadcast depending
                on where nitification click is supposed to take you.
                 */

                PendingIntent pIntent;

                // This is the same request-code scheme as in postCustomNotification: nId with
                // FLAG_UPDATE_CURRENT for the activity, a random code for broadcasts.
                if(isExternal == false){
                    pIntent = PendingIntent.getActivity(context, nId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pIntent = PendingIntent.getBroadcast(
                                    context, NotificationLogStore.randomInt(), resultIntent, 0);
                }

                PendingIntent deletePendingIntent =
                        PendingIntent.getBroadcast(
                                context, NotificationLogStore.randomInt(), deleteIntent, 0);

                mBuilder = mBuilder.setContentIntent(pIntent).setDeleteIntent(deletePendingIntent);

                // notificationType is read from the outer bundle, not from the JSON. "standard"
                // posts at once with no action buttons.
                if (payload.getString("notificationType").equals("standard")) {
                    postNotification(context, payload.getString("tag"), notifId, nId, mBuilder.build());

                } else {
                    // add the appropriate buttons as actions

                    JSONObject buttonPayload1 = null;
                    JSONObject buttonPayload2 = null;

                    // numofbuttons of 1 adds button1, and 2 or more adds both buttons; a value of
                    // 3 still adds only two. Each button builds its own intent from scratch and
                    // gets a random request code, so button PendingIntents never match the main
                    // click or each other.
                    if (payloadObj.getInt("numofbuttons") > 0) {

                        buttonPayload1 = payloadObj.getJSONObject("button1payload");

                        // Here isExternal is read without a has() check, so a button payload that
                        // lacks it throws JSONException and nothing is posted.
                        if(buttonPayload1.getInt("isExternal") == 1){
                            resultIntent = new Intent(buttonPayload1.getString("intent"));
                            resultIntent.setPackage(context.getPackageName());
                            resultIntent.putExtra("nID", nId);
                            resultIntent.putExtra("tag", payload.getString("tag"));

                            if (buttonPayload1.has("data")) {
                                resultIntent = addStringExtras(buttonPayload1.getJSONObject("data"), resultIntent);
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        } else {
                            resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (buttonPayload1.has("appEndpoint")){
                                String appEndpoint = buttonPayload1.getString("appEndpoint");
                                resultIntent.putExtra("appEndpoint", appEndpoint);
                            }

                            if (buttonPayload1.has("data")) {
                                resultIntent.putExtra("data", buttonPayload1.getJSONObject("data").toString());
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        }

                        if(!isLocalNotification){
                            resultIntent.putExtra("notificationID", notifId);
                        } else {
                            if(payload.containsKey("localNotificationID")){
                                resultIntent.putExtra("localNotificationID", notifId);
                            }
                        }

                        PendingIntent deep_intent1;

                        if(buttonPayload1.getInt("isExternal") == 1) {
                            deep_intent1 =
                                    PendingIntent.getBroadcast(
                                            context, NotificationLogStore.randomInt(), resultIntent, 0);
                        } else {
                            deep_intent1 = PendingIntent.getActivity(context,
                                    NotificationLogStore.randomInt(),
                                    resultIntent, 0);
                        }

                        // The action icon is resolved from button1icon with the app_icon fallback,
                        // and button1text becomes the label.
                        mBuilder = mBuilder.addAction(getIconResource(context, payloadObj.getString("button1icon")),
                                payloadObj.getString("button1text"), deep_intent1);
                    }

                    if (payloadObj.getInt("numofbuttons") > 1) {

                        buttonPayload2 = payloadObj.getJSONObject("button2payload");

                        if(buttonPayload2.getInt("isExternal") == 1){
                            resultIntent = new Intent(buttonPayload2.getString("intent"));
                            resultIntent.setPackage(context.getPackageName());
                            resultIntent.putExtra("nID", nId);
                            resultIntent.putExtra("tag", payload.getString("tag"));

                            if (buttonPayload2.has("data")) {
                                resultIntent = addStringExtras(buttonPayload2.getJSONObject("data"), resultIntent);
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        } else {
                            resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
                            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            if (buttonPayload2.has("appEndpoint")){
                                String appEndpoint = buttonPayload2.getString("appEndpoint");
                                resultIntent.putExtra("appEndpoint", appEndpoint);
                            }

                            if (buttonPayload2.has("data")) {
                                resultIntent.putExtra("data", buttonPayload2.getJSONObject("data").toString());
                            }

                            resultIntent.putExtra("analyticspayload", bundleToJson(payload));
                        }

                        if(!isLocalNotification){
                            resultIntent.putExtra("notificationID", notifId);
                        } else {
                            if(payload.containsKey("localNotificationID")){
                                resultIntent.putExtra("localNotificationID", notifId);
                            }
                        }

                        PendingIntent deep_intent2;

                        if(buttonPayload2.getInt("isExternal") == 1) {
                            deep_intent2 =
                                    PendingIntent.getBroadcast(
                                            context, NotificationLogStore.randomInt(), resultIntent, 0);
                        } else {
                            deep_intent2 = PendingIntent.getActivity(context, NotificationLogStore.randomInt(), resultIntent, 0);
                        }

                        mBuilder = mBuilder.addAction(getIconResource(context, payloadObj.getString("button2icon")),
                                payloadObj.getString("button2text"), deep_intent2);
                    }


                    // The big-text style shows "body" when expanded, under the same title as the
                    // collapsed view.
                    if (payload.getString("notificationType").equals("big-text")) {

                        mBuilder
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("body")))
                                        .setBigContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title"))));

                        postNotification(context, payload.getString("tag"), notifId, nId, mBuilder.build());

                    } else if (payload.getString("notificationType").equals("big-picture")){
                        //an asset path takes precedence over an image url

                        if(payloadObj.optString("imagepath") != null && payloadObj.optString("imagepath").length() != 0){

                            String filepath = "NotificationImages/" +payloadObj.getString("imagepath");

                            Bitmap bmp;

                            bmp = loadAssetBitmap(context, filepath);

                            mBuilder
                                    .setStyle(new NotificationCompat.BigPictureStyle()
                                            .bigPicture(bmp)
                                            .setSummaryText(EmojiHelper.filterSupportedEmoji(payloadObj.getString("subtitle")))
                                            .setBigContentTitle(EmojiHelper.filterSupportedEmoji(payloadObj.getString("title"))));

                            postNotification(context, payload.getString("tag"), notifId, nId, mBuilder.build());

                        }  else if(payloadObj.getString("imageurl") != null && payloadObj.getString("imageurl").length() != 0){

                            // Passing null JSON and bundle makes the task finish with a
                            // big-picture post, or a big-text post if the download fails.
                            imageTask = new ImageLoadTask(context, mBuilder,
                                    EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")),
                                    EmojiHelper.filterSupportedEmoji(payloadObj.getString("subtitle")),
                                    payload.getString("tag"), null, null, notifId, nId);

                            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payloadObj.getString("imageurl"));
                        }
                    } else  if (payload.getString("notificationType").equals("custom"))
                    {
                        // The custom type uses the same image source order, but hands the bitmap
                        // to postCustomNotification; the URL path passes payloadObj and the bundle
                        // so that the task also ends in postCustomNotification.
                        if(payloadObj.optString("imagepath") != null && payloadObj.optString("imagepath").length() != 0){

                            String filepath = "NotificationImages/" +payloadObj.getString("imagepath");

                            Log.d("URP/NotifBuilder", " full path is " + filepath);

                            Bitmap bmp;

                            bmp = loadAssetBitmap(context, filepath);

                            postCustomNotification(context, payload.getString("tag"), notifId, nId, payloadObj, payload, bmp);

                        }  else if (payloadObj.getString("imageurl") != null && payloadObj.getString("imageurl").length() != 0){

                            imageTask = new ImageLoadTask(context, mBuilder,
                                    EmojiHelper.filterSupportedEmoji(payloadObj.getString("title")),
                                    EmojiHelper.filterSupportedEmoji(payloadObj.getString("subtitle")),
                                    payload.getString("tag"), payloadObj, payload, notifId, nId);

                            imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payloadObj.getString("imageurl"));
                        }


                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("URP/NotifBuilder", "Error with Json in process"+ e);
            }
        } else {

            // Flat-bundle path: the update action is a broadcast limited to this app's package,
            // carrying nID and tag so the receiver knows which notification sent it.
            Intent buttonIntent = new Intent("com.jalnerex.androidcoresdk.UpdateNowFromNotification");
            buttonIntent.setPackage(context.getPackageName());

            PendingIntent piIntent;

            int nId;

            if(payload.containsKey("placementid")){
                nId = Integer.parseInt(payload.get("placementid").toString());
            } else {
                nId = NotificationLogStore.randomInt();

            }

            buttonIntent.putExtra("nID", nId);
            buttonIntent.putExtra("tag", payload.getString("tag"));

            if(!isLocalNotification){
                buttonIntent.putExtra("notificationID", notifId);
            } else {
                if(payload.containsKey("localNotificationID")){
                    buttonIntent.putExtra("localNotificationID", notifId);
                }
            }

            // Random request codes keep each of these PendingIntents from matching an earlier one
            // and reusing its stale extras.
            piIntent = PendingIntent.getBroadcast(context,
                    NotificationLogStore.randomInt(),
                    buttonIntent, 0);

            Intent resultIntent = new Intent(context, UnityPlayerNativeActivity.class);

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            //Used to track the engagement event of a user who deletes a notification
            Intent deleteIntent = new Intent(context, DeleteNotificationBroadcastReceiver.class);

            if(!isLocalNotification){
                resultIntent.putExtra("notificationID", notifId);
                deleteIntent.putExtra("notificationID", notifId);
            } else {
                if(payload.containsKey("localNotificationID")){
                    resultIntent.putExtra("localNotificationID", notifId);
                    deleteIntent.putExtra("localNotificationID", notifId);
                }
            }

            //for different click action
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, NotificationLogStore.randomInt(),
                    resultIntent, 0);

            PendingIntent deletePendingIntent =
                    PendingIntent.getBroadcast(
                            context, NotificationLogStore.randomInt(), deleteIntent, 0);

            // Title, subtitle and small icon come straight from bundle keys here, not from JSON.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setContentTitle(EmojiHelper.filterSupportedEmoji(payload.getString("title")))
                    .setContentText(EmojiHelper.filterSupportedEmoji(payload.getString("subtitle")))
                    .setSmallIcon(getIconResource(context, payload.getString("smallIcon")))
                    .setDeleteIntent(deletePendingIntent)
                    .setGroup(BundleWrapper.getBooleanString(payload, "triggerOnUnlock", false))
                    .setAutoCancel(true);

            // Comparing from the literal side means a missing key counts as not equal, without a
            // null dereference. A match makes both the body click and the button send the update
            // broadcast; any other value makes both launch the activity.
            if("haan".equals(payload.getString("isUpdateNotification"))) {
                Log.d("URP/NotifBuilder", "Keeping update button instead of play button");
                String buttonCopy = "Update";
                // buttonCopy replaces the default label; e.g. "Install" would show in place of
                // "Update".
                if(payload.getString("buttonCopy") != null) {
                    buttonCopy = payload.getString("buttonCopy");
                }

                // Update button sends the update-now broadcast instead of launching the app
                mBuilder
                        .setContentIntent(piIntent)
                        .addAction(R.drawable.notif_go, buttonCopy, piIntent);

            } else {
                String buttonCopy = "Play";
                if(payload.getString("buttonCopy") != null) {
                    buttonCopy = payload.getString("buttonCopy");
                }

                // Play button directs player to launch the current installed app
                mBuilder
                        .setContentIntent(resultPendingIntent)
                        .addAction(R.drawable.notif_go, buttonCopy, resultPendingIntent);
            }

            // When bigStyle holds the literal: without bigPicture the notification is posted at
            // once in big-text style; with it, bigPicture is treated as an image URL and
            // downloaded, falling back to big text with the same bigTitle and bigText if the
            // bitmap comes back null.
            if("haan".equals(payload.getString("bigStyle"))){
                Log.d("URP/NotifBuilder", "Building bigStyle notification");
                if(payload.getString("bigPicture") == null){
                    Log.d("URP/NotifBuilder", "No bigPicture defined. Building bigText notification");
                    mBuilder
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(EmojiHelper.filterSupportedEmoji(payload.getString("bigText")))
                                    .setBigContentTitle(EmojiHelper.filterSupportedEmoji(payload.getString("bigTitle"))));

                    postNotification(context, payload.getString("tag"), notifId, nId, mBuilder.build());
                }
                else {
                    Log.d("URP/NotifBuilder", "Found bigPicture. Building bigPicture notification");
                    imageTask = new ImageLoadTask(context, mBuilder,
                            EmojiHelper.filterSupportedEmoji(payload.getString("bigTitle")),
                            EmojiHelper.filterSupportedEmoji(payload.getString("bigText")),
                            payload.getString("tag"), null, null, notifId, nId);
                    imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payload.getString("bigPicture"));
                }
            } else {
                postNotification(context, payload.getString("tag"), notifId, nId, mBuilder.build());
            }
        }
    }

    /**
     * Copies every bundle entry into one JSON object string for the analyticspayload extra.
     * notificationPayload is parsed so it nests as an object rather than an escaped string: a tag
     * "a" with notificationPayload "{"title":"x"}" becomes
     * {"tag":"a","notificationPayload":{"title":"x"}}. An entry that raises JSONException is
     * logged and left out, and the remaining keys are still copied.
     */
    public static String bundleToJson(Bundle payload){

        JSONObject json = new JSONObject();
        Set<String> keys = payload.keySet();
        for (String key : keys) {
            try {
                if(key.equals("notificationPayload")){
                    json.put(key, new JSONObject(payload.get(key).toString()));
                } else {
                    json.put(key, payload.get(key));
                }

            } catch(JSONException e) {
                Log.e("URP/NotifBuilder", "Error while converting bundle to json "+e);
            }
        }
        return json.toString();
    }

    /**
     * Adds only the string-valued members of json as extras on the given intent and returns that
     * same intent. For {"a":"x","b":2} only "a" is added; numbers, booleans and nested objects are
     * skipped.
     */
    public static Intent addStringExtras(JSONObject json, Intent intent) {


        try {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                if (json.get(key) instanceof String) {
                    intent.putExtra(key, (String) json.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return intent;
    }

    /**
     * Downloads an image on the thread pool, then posts on the main thread from onPostExecute. As
     * an inner class it calls the outer instance's posting methods. A non-null JSON payload
     * selects the custom layout; null selects big picture.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        Context context;

        JSONObject payload;

        Bundle bundle;

        NotificationCompat.Builder builder;
        String title;
        String text;
        String tag;
        String notificationId;
        int placementId;


        /**
         * payload and bundle are both null for big-picture use and both set for custom use,
         * because postLoadedNotification checks only payload.
         */
        public ImageLoadTask(Context ctx, NotificationCompat.Builder notificationBuilder, String title, String text, String tag, JSONObject payload, Bundle bundle, String notificationId, int placementId){
            super();
            builder = notificationBuilder;
            this.title = title;
            this.text = text;
            this.tag = tag;
            this.context = ctx;
            this.payload = payload;
            this.placementId = placementId;
            this.bundle = bundle;
            this.notificationId = notificationId;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadBitmap(params);
        }

        /**
         * Fetches the URL in params[0] over HttpURLConnection and decodes the stream. The result
         * is null when the URL is malformed, the connection or read fails with an IOException, or
         * the bytes are not a decodable image.
         */
        protected Bitmap downloadBitmap(String... params){

            Bitmap result = null;

            try {
                String url = params[0];

                Log.d("URP/NotifBuilder", "Loading picture from " + url);

                URL newurl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) newurl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();

                result = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();

            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            postLoadedNotification(bitmap);
        }

        /**
         * With no JSON payload, a bitmap gives a big-picture notification with text as its
         * summary, and a null bitmap falls back to big text with the same title and text, so a
         * failed download still posts. With a payload the custom path runs, and with a null bitmap
         * it posts its plain layout.
         */
        protected void postLoadedNotification(Bitmap result){

            Log.d("URP/NotifBuilder", "on post execute called");

            if(payload == null){
                if(result != null){
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(result)
                            .setSummaryText(text)
                            .setBigContentTitle(title));
                    postNotification(this.context, this.tag, notificationId, placementId, builder.build());
                } else {
                    builder
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(text)
                                    .setBigContentTitle(title));
                    postNotification(this.context, this.tag, notificationId, placementId, builder.build());
                }
            } else {
                postCustomNotification(context, this.tag, notificationId, placementId, payload, bundle, result);
            }

        }
    }

    /**
     * Stores the notification data as extras under the keys processBundle reads, logs a sent
     * event, schedules tracking uploads, and sets an RTC_WAKEUP alarm for
     * LocalNotificationAlarmReceiver. Invalid payload JSON, or a payload with no "subtitle",
     * throws before the alarm is set, so nothing is scheduled.
     */
    public static void scheduleNotification(Context context, int placementId, String tag, int seconds, String campaign, String notificationType, boolean triggerOnUnlock, String notificationPayload){

        try {
            Calendar when = Calendar.getInstance();
            // Fire time is now plus seconds on the wall clock; e.g. 3600 means one hour from the
            // call. Zero or negative values give a past time, and AlarmManager fires such alarms
            // right away.
            when.add(Calendar.SECOND, seconds);
            Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);

            String notificationId = NotificationLogStore.randomHexString(32);
            intent.putExtra("localNotificationID", notificationId);

            intent.putExtra("notificationType", notificationType);
            intent.putExtra("campaign", campaign);
            intent.putExtra("seconds", seconds);

            intent.putExtra("triggerOnUnlock", triggerOnUnlock);

            // The JSON is parsed here to check it and to read the subtitle for tracking; the
            // intent still carries the original string.
            JSONObject notif = new JSONObject(notificationPayload);

            intent.putExtra("notificationPayload", notificationPayload);
            intent.putExtra("placementid", placementId);
            intent.putExtra("tag", tag);

            Log.d("URP/NotifBuilder", "scheduled notification");


            PersistentDB db = new PersistentDB(context);

            // The finally block closes the database even if trackSent throws.
            try {
                NotificationLogStore.trackSent(context, placementId, notificationId, campaign, db.getValue(PersistentDB.defaultTag, PersistentDB.appId, true), "GCM", context.getPackageName(), notif.getString("subtitle"), db.getValue(PersistentDB.defaultTag, PersistentDB.buildVersionKey, false), System.currentTimeMillis() / 1000L, true, seconds);
            } finally {
                db.close();
            }
            NotificationLogStore.scheduleTracking(context, context.getString(R.string.endpoint));

            // Using placementId as the request code with FLAG_UPDATE_CURRENT makes a second
            // schedule with the same placementId reuse this PendingIntent with the new extras, and
            // set then replaces the earlier alarm, so each placementId has at most one pending
            // alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, placementId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // From API 19 on, set treats the trigger time as inexact, so delivery may come
            // somewhat later than the computed time.
            am.set(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), sender);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds an intent that matches the scheduled one (same receiver and request code; extras
     * play no part in matching) and cancels any alarm for it. Notifications already on screen are
     * not removed.
     */
    public static void cancelNotification(Context context, int placementId){
        Intent intent = new Intent(context, LocalNotificationAlarmReceiver.class);

        PendingIntent pIntent = PendingIntent.getBroadcast(context, placementId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);

    }
}
