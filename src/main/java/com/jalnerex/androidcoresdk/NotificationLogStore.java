/*
 * Builds JSON tracking records for notification events (sent, delivered, opened, dismissed) and
 * stores each as a string through PersistentDB under the "NotificationEvents" tag. getTrackingLogs
 * returns the stored records, scheduleTracking queues a one-off GcmNetworkManager task for
 * RecordNotificationService, and clearTrackingLogs removes the records passed back to it.
 * trackSent and trackDelivered share per-placement override records, so a send can report which
 * earlier notification for the same placement was never delivered. Every helper opens its own
 * PersistentDB and closes it before returning. Two string flags are kept under
 * "NotificationFlags".
 */
package com.jalnerex.androidcoresdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationLogStore {
    public static String TAG = "NotifTr";

    public static void trackSent(Context ctx, int placementId, String cID, String cName, String mmID, String bnID, String bID, String payload, String appVer, long clientTs, boolean local , long delay) {
        try {
            JSONObject log = new JSONObject();
            log.put("notification_id", cID);
            log.put("type", "sent");
            log.put("campaign_name", cName);
            log.put("mm_id", mmID);
            log.put("platform", "GCM");
            log.put("bundle_identifier", bID);
            log.put("message_payload", payload);
            log.put("is_local", local);
            log.put("app_version", appVer);
            log.put("client_ts", clientTs);
            // Must run before the storeEventRecord call below. It reports the id previously
            // recorded for the same placementId, or "-" if there is none or it equals cID.
            log.put("override_notification_id", getOverrideNotificationId(ctx, cID, Integer.toString(placementId)));
            // Records cID under "NotifOverwrite|<placementId>" so a later send with the same
            // placementId can report this id as overridden.
            storeEventRecord(ctx, cID, Integer.toString(placementId), "NotifOverwrite", "NotificationEvents");

            JSONObject obj = new JSONObject();
            // client_ext is a JSON object serialized to a string: for a local send with delay 5000
            // it is {"delay":5000}, and otherwise it is "{}".
            if(local) obj.put("delay",delay);

            log.put("client_ext", obj.toString());

            Log.d("NotifDebug", "logging : " + log.toString());
            // The storage key joins cID with the event name, so cID "a1" is stored as
            // "NotifLogs|a1sent".
            storeLog(ctx, log.toString(), cID + "sent");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * placementIdRaw must be non-null, and its toString() must equal the
     * Integer.toString(placementId) used by trackSent for the override record to be removed.
     */
    public static void trackDelivered(Context ctx, Object placementIdRaw, String cID, boolean isAppForeground, long clientTs, boolean local) {
        try {
            JSONObject log = new JSONObject();
            log.put("notification_id", cID);
            log.put("client_ts", clientTs);
            log.put("type", "delivered");
            log.put("is_app_foreground", isAppForeground);
            log.put("is_local", local);
            // Unlike trackSent, this record carries an empty client_ext ("{}").
            log.put("client_ext", new JSONObject().toString());

            Log.d("NotifDebug", "logging : " + log.toString());
            storeLog(ctx, log.toString(), cID + "delivered");
            PersistentDB persistentDB = new PersistentDB(ctx);
            // Removes the override record for this placementId.
            persistentDB.removeMapValue("NotificationEvents", "NotifOverwrite", placementIdRaw.toString());
            persistentDB.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id previously recorded for placementId when it differs from currentId;
     * otherwise returns "-".
     */
    private static String getOverrideNotificationId(Context ctx, String currentId, String placementId) {
        String overrideNotificationId = "-";

        PersistentDB persistentDB = new PersistentDB(ctx);
        HashMap<String, String> overrideRecords = persistentDB.getStringMap("NotificationEvents", "NotifOverwrite");
        persistentDB.close();
        // Example: if placement "3" last stored "n1" and n2 is now being sent, "n1" is returned;
        // if "n1" is being sent again, "-" is returned.
        if (overrideRecords != null && overrideRecords.containsKey(placementId)) {
            overrideNotificationId = overrideRecords.get(placementId).equals(currentId) ? "-" : overrideRecords.get(placementId);
        }
        return overrideNotificationId;
    }

    public static void trackOpened(Context ctx, String cID, boolean isClicked, boolean local, long clientTs) {
        try {
            JSONObject log = new JSONObject();
            log.put("notification_id", cID);
            log.put("type", "open");
            log.put("client_ts", clientTs);
            log.put("is_clicked", isClicked);
            log.put("is_local", local);
            log.put("client_ext", new JSONObject().toString());
            Log.d("NotifDebug", "logging : " + log.toString());
            storeLog(ctx, log.toString(), cID + "opened");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void trackDismissed(Context ctx, String cID, boolean local, long clientTs) {
        try {
            JSONObject log = new JSONObject();
            log.put("notification_id", cID);
            log.put("type", "dismiss");
            log.put("client_ts", clientTs);
            log.put("is_local", local);
            log.put("client_ext", new JSONObject().toString());

            Log.d("NotifDebug", "logging :" + log.toString());
            storeLog(ctx, log.toString(), cID + "dismissed");

            BadgeManager badgeManager = new BadgeManager(ctx);
            // Dismissing a notification lowers the badge by exactly one for this cID.
            badgeManager.decrementBadgeCount(1L, cID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void scheduleTracking(Context context, String endpoint) {
        Log.d("NotifDebug", "task scheduled");

        // The endpoint travels to the service in the task's extras bundle.
        Bundle endpointBundle = RecordNotificationService.makeEndpointBundle(endpoint);
        OneoffTask ot = new OneoffTask.Builder().setService(RecordNotificationService.class)
                .setExtras(endpointBundle).setRequiredNetwork(0)
                .setTag("NOTIFTRACKING").setExecutionWindow(0L, 86400L).build();

        GcmNetworkManager.getInstance(context).schedule(ot);
    }


    public static void setNotificationFlag(Context ctx, String log) {
        storeFlag(ctx, "NotificationFlag", "NotificationFlags", log);
    }

    public static void resetNotificationFlag(Context ctx) {
        // Resetting stores the string "na" instead of removing the key, so the getter returns "na"
        // after a reset.
        storeFlag(ctx, "NotificationFlag", "NotificationFlags", "na");
    }

    public static String getNotificationFlag(Context ctx) {
        return readFlag(ctx, "NotificationFlag", "NotificationFlags");
    }


    public static void setLocalFlag(Context ctx, String log) {
        storeFlag(ctx, "LocalFlag", "NotificationFlags", log);
    }

    public static void resetLocalFlag(Context ctx) {
        storeFlag(ctx, "LocalFlag", "NotificationFlags", "na");
    }

    public static String getLocalFlag(Context ctx) {
        // Returns whatever PersistentDB.getValue gives for the key, as no default is applied here.
        return readFlag(ctx, "LocalFlag", "NotificationFlags");
    }


    //UTILS


    public static String randomHexString(int length) {
        Random generator = new Random();
        StringBuffer randomStringBuffer = new StringBuffer();
        // Integer.toHexString drops leading zeros, so each chunk is 1 to 8 hex digits. Example:
        // length 10 with two 8-digit chunks builds 16 characters, then cuts them to 10.
        while (randomStringBuffer.length() < length) {
            randomStringBuffer.append(Integer.toHexString(generator.nextInt()));
        }
        String generatedString = randomStringBuffer.toString();
        // A length of 0 returns an empty string; a negative length throws
        // StringIndexOutOfBoundsException.
        return generatedString.substring(0, length);
    }


    public static int randomInt() {
        Random generator = new Random();
        // The value covers the whole int range, negatives included.
        return generator.nextInt();
    }

    //STORE AND STORE HELPERS

    private static void storeFlag( Context ctx, String key, String tag, String val) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        // Writes the flag with the last argument false, the same as every other write in this
        // class.
        persistentDB.setString(key, val, tag, false);
        persistentDB.close();
    }

    private static String readFlag(Context ctx, String key, String tag) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        String val = persistentDB.getValue(tag, key, false);
        persistentDB.close();
        return val;
    }

    private static void storeLog(Context ctx, String log, String flag) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        // All four track methods store through here, so each event for a notification gets its own
        // key.
        persistentDB.setString("NotifLogs|" + flag, log, "NotificationEvents", false);
        persistentDB.close();
    }

    public static ArrayList<String> getTrackingLogs(Context ctx) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        // The "NotifLogs" prefix picks out the event records and leaves the override records
        // stored under "NotifOverwrite" alone.
        ArrayList<String> logList = persistentDB.getStringList("NotifLogs", "NotificationEvents");
        persistentDB.close();
        return logList;
    }

    /**
     * Removes only the entries holding one of the given logs, so a log stored after they were read
     * stays for the next upload.
     */
    public static void clearTrackingLogs(Context ctx, ArrayList<String> logs) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        HashMap<String, String> stored = persistentDB.getStringMap("NotificationEvents", "NotifLogs");
        if (stored != null) {
            for (HashMap.Entry<String, String> entry : stored.entrySet()) {
                // Matching is on stored values, so two keys holding the same JSON text are both
                // removed.
                if (logs.contains(entry.getValue())) persistentDB.removeMapValue("NotificationEvents", "NotifLogs", entry.getKey());
            }
        }
        persistentDB.close();
    }

    private static void storeEventRecord(Context ctx, String val, String key, String mapName, String tag) {
        PersistentDB persistentDB = new PersistentDB(ctx);
        // val is the stored value and key is appended to mapName. From trackSent, this stores cID
        // under "NotifOverwrite|<placementId>" in "NotificationEvents".
        persistentDB.setString(mapName + "|" + key, val, tag, false);
        persistentDB.close();
    }
}
