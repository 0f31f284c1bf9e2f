package com.jalnerex.androidcoresdk;

import android.app.Notification;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Keeps the launcher badge count under Badge/BadgeCount, where -10 marks that no count is stored.
 * Each method opens and closes its own store.
 */
public class BadgeManager {
    Notification notification = null;
    Context context;
    PersistentDB storage;
    boolean encrypted = false;

    public BadgeManager(Context actContext) {
        context = actContext;
    }

    public BadgeManager(Context actContext, Notification notif) {
        context = actContext;
        notification = notif;
    }

    /**
     * -10 removes the badge. A positive count is applied, falling back to the notification when
     * the launcher call returns false and a notification was given. Zero or any other negative
     * value resets the stored state.
     */
    private void applyBadgeCount() {
        // Its own store, so the one that updateBadgeForNotification holds open is not replaced.
        PersistentDB storage = new PersistentDB(context);
        Long count = storage.getLong("Badge", "BadgeCount", encrypted, -10L);
        storage.close();

        if (count == -10) {
            clearBadge();
        } else if (count > 0) {
            if (!ShortcutBadger.applyCount(context, count.intValue())) {//calls ShortcutBadger library
                if (notification != null) {
                    try {
                        ShortcutBadger.applyNotification(context, notification, count.intValue());
                    } catch (Exception ex) {
                        Log.d("sam mi exception", ex.getMessage());
                    }
                }
            }
        } else {
            resetBadge();
        }
    }

    private void clearBadge() {
        ShortcutBadger.removeCount(context); // Remove count from launcher
    }

    public void updateBadgeForNotification(long delta, String notificationId, String placementId) {
        storage = new PersistentDB(context);
        String type = "NotifIds";
        String category = "NotificationEvents";

        HashMap<String, String> notifIds = storage.getStringMap(category, type); //read all placement ids received and applied badge for

        // The count changes only for a placement id not seen before. The event is stored below
        // in either case.
        if (notifIds == null || !notifIds.containsKey(placementId)) { //apply badge only if this id is not received earlier
            //increment badge count and apply count on app icon
            storage.incrementLong("Badge", "BadgeCount", encrypted, delta, -10L);
            applyBadgeCount();
        }
        storage.close();

        // The stored key is type + "|" + placementId and the value is notificationId. A repeated
        // placement id overwrites its earlier value.
        storeNotifEvent(context, notificationId, placementId, type, category);
    }

    /**
     * Lowers the stored count by badge before re-applying it, so the launcher shows the
     * decremented value.
     */
    public void decrementBadgeCount(long badge, String notifId) {
        storage = new PersistentDB(context);
        storage.decrementLong("Badge", "BadgeCount", encrypted, badge, -10L);
        storage.close();

        String type = "NotifIds";
        String category = "NotificationEvents";
        removeNotifEvent(context, notifId, type, category);
        applyBadgeCount();
    }

    public void resetBadge() {
        storage = new PersistentDB(context);
        storage.removeKey("Badge", "BadgeCount", encrypted); //remove count and notif ids so next notif received sets proper count
        storage.removeMap("NotificationEvents", "NotifIds");
        storage.close();
        clearBadge();
    }

    private static void storeNotifEvent(Context context, String notifId, String keyData, String type, String category) {
        PersistentDB storage = new PersistentDB(context);
        storage.setString(type + "|" + keyData, notifId, category, false);
        storage.close();
    }

    private static void removeNotifEvent(Context context, String valueData, String type, String category) {
        String key = null;
        PersistentDB storage = new PersistentDB(context);
        HashMap<String, String> idArray = storage.getStringMap(category, type);
        if (idArray != null) {
            Iterator<Map.Entry<String, String>> iter = idArray.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // Matches on stored values, not keys; when several match, the last one wins. With
                // no match, null is passed as the key to remove.
                if (entry.getValue().equals(valueData)) {
                    key = entry.getKey();
                }
            }
        }
        storage.removeMapValue(category, type, key);
        storage.close();
    }
}
