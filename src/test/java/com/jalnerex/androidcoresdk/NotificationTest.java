/*
 * Exercises local and push notifications through UnityTrampoline, LocalNotificationScheduler and
 * the receivers, on a launched activity with the GameBackEnd server running. schedule sets an
 * alarm with a 60-second delay. fire sends that alarm's PendingIntent as AlarmManager would and
 * returns what was posted under tag daily and the placement id. NotificationLogStore keeps the
 * logs as JSON strings, and logs filters them by their type: sent, delivered, open or dismiss.
 * postFlat hands a push-style Bundle straight to processBundle under tag promo.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.gcm.TaskParams;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Local notifications scheduled, fired, opened and dismissed, the tracking upload,
 * the update action, re-posting on unlock and emoji in texts.
 */
public class NotificationTest extends LaunchedApp {

    @Before
    public void start() throws Exception {
        launch();
        startBackEnd();
    }

    static JSONObject payload(String title) throws Exception {
        return new JSONObject().put("title", title).put("subtitle", "Come play").put("icon", "app_icon")
                .put("numofbuttons", 0).put("body", "Your dice are waiting").put("imagetext", "Tap to play")
                .put("imagepath", "").put("imageurl", "");
    }

    static void schedule(int placement, String type, JSONObject payload) {
        // Every schedule uses tag daily and a 60-second delay, which the alarm test checks as now
        // + 60000 ms.
        UnityTrampoline.scheduleLocalNotification(placement, "daily", 60, "comeback", type, false, payload.toString());
    }

    static AlarmManager alarms() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the next alarm as AlarmManager does and returns what it posted under its placement. */
    static Notification fire(int placement) throws Exception {
        // Unlike peekNextScheduledAlarm, this takes the alarm off the list, so each fire uses the
        // next pending alarm.
        shadowOf(alarms()).getNextScheduledAlarm().operation.send();
        // waitFor idles the looper before it checks, which delivers the broadcast even when a
        // delivered log from an earlier fire already meets the condition.
        waitFor("the broadcast", () -> !logs("delivered").isEmpty());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Gives null when nothing was posted, which payloadWithoutTitlePostsNothing relies on.
        return shadowOf(notifications()).getNotification("daily", placement);
    }

    static List<JSONObject> logs(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (String log : NotificationLogStore.getTrackingLogs(app())) {
            try {
                JSONObject json = new JSONObject(log);
                if (json.getString("type").equals(type)) found.add(json);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return found;
    }

    static long badgeCount() {
        // A default of -10 tells a removed badge count apart from a stored zero.
        return store().getLong("Badge", "BadgeCount", false, -10);
    }

    static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void scheduleSetsTheAlarmLogsTheSendAndCancelRemovesIt() throws Exception {
        long now = System.currentTimeMillis();
        schedule(7, "standard", payload("Hi"));
        ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
        // One second of tolerance covers the time between reading the clock and setting the alarm.
        assertEquals(now + 60_000, alarm.triggerAtTime, 1000);
        assertEquals(LocalNotificationAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        String firstId = logs("sent").get(0).getString("notification_id");
        // "-" marks a first schedule that has no earlier notification to override.
        assertEquals("-", logs("sent").get(0).getString("override_notification_id"));
        // Scheduling also starts RecordNotificationService to upload the sent log.
        assertEquals(RecordNotificationService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

        schedule(7, "standard", payload("Hi again"));
        // Rescheduling placement 7 replaces its alarm, and the new sent log names the first id as
        // the one it overrides.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertTrue(logs("sent").stream().anyMatch(log -> firstId.equals(log.optString("override_notification_id"))));

        UnityTrampoline.cancelLocalNotification(7);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsTheNotificationLogsDeliveryAndCountsTheBadgeOncePerPlacement() throws Exception {
        schedule(7, "standard", payload("Hi"));
        Notification standard = fire(7);
        assertEquals("Hi", title(standard));
        assertEquals("Come play", standard.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, logs("delivered").size());
        // The badge counts placements: 7 then 8 gives 2, and firing 8 again below leaves it at 2.
        assertEquals(1, badgeCount());

        schedule(8, "big-text", payload("Long read"));
        Notification bigText = fire(8);
        assertEquals("Your dice are waiting", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(2, badgeCount());

        schedule(8, "big-text", payload("Long read"));
        fire(8);
        assertEquals("the same placement again", 2, badgeCount());
    }

    @Test
    public void picturesAndFlatPayloadsPost() throws Exception {
        String images = activity.getString(R.string.endpoint) + "/images/";
        // The image is fetched from the URL before posting, so the test waits for the post and
        // does not use what fire returns.
        schedule(9, "big-picture", payload("Picture").put("imageurl", images + "banner.png"));
        fire(9);
        waitFor("the picture", () -> shadowOf(notifications()).getNotification("daily", 9) != null);
        Notification picture = shadowOf(notifications()).getNotification("daily", 9);
        assertEquals("Picture", title(picture));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));

        schedule(10, "custom", payload("Custom").put("imageurl", images + "banner.png"));
        fire(10);
        waitFor("the custom view", () -> shadowOf(notifications()).getNotification("daily", 10) != null);
        Notification custom = shadowOf(notifications()).getNotification("daily", 10);
        assertEquals("Custom", title(custom));
        // A custom notification with an image uses the expanded layout as its content view.
        assertEquals(R.layout.custom_notification_expanded, custom.contentView.getLayoutId());

        schedule(11, "custom", payload("No picture").put("imageurl", images + "missing.png"));
        fire(11);
        waitFor("the plain custom", () -> shadowOf(notifications()).getNotification("daily", 11) != null);
        Notification plain = shadowOf(notifications()).getNotification("daily", 11);
        // A failed image load posts a plain notification with no custom view, and imagetext
        // becomes its text.
        assertNull(plain.contentView);
        assertEquals("Tap to play", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // isUpdateNotification "nope" gives a Play action, while "haan" gives an Update action and
        // keeps the flat title.
        assertEquals("Play", postFlat(12, "nope").actions[0].title.toString());
        Notification update = postFlat(13, "haan");
        assertEquals("Update", update.actions[0].title.toString());
        assertEquals("Flat title", title(update));
    }

    @Test
    public void bigPictureTakesItsTextsFromThePayloadWithOrWithoutAnAssetPath() throws Exception {
        schedule(14, "big-picture", payload("From assets").put("imagepath", "banner.png"));
        Notification asset = fire(14);
        // With imagepath set, the title and subtitle become the big title and the summary.
        assertEquals("From assets", asset.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("Come play", asset.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());

        JSONObject urlOnly = payload("From the web").put("imageurl", activity.getString(R.string.endpoint) + "/images/banner.png");
        // Without imagepath, the picture is taken from imageurl.
        urlOnly.remove("imagepath");
        schedule(15, "big-picture", urlOnly);
        fire(15);
        waitFor("the picture", () -> shadowOf(notifications()).getNotification("daily", 15) != null);
        assertNotNull(shadowOf(notifications()).getNotification("daily", 15).extras.get(Notification.EXTRA_PICTURE));
    }

    static Notification postFlat(int placement, String isUpdate) {
        Bundle push = new Bundle();
        push.putString("notificationID", "push-" + placement);
        push.putString("placementid", String.valueOf(placement));
        push.putString("tag", "promo");
        push.putString("title", "Flat title");
        push.putString("subtitle", "Flat text");
        push.putString("smallIcon", "small_icon");
        push.putString("isUpdateNotification", isUpdate);
        // Even placements get triggerOnUnlock true, so in the unlock test placement 40 is
        // re-posted and 41 is not.
        push.putBoolean("triggerOnUnlock", placement % 2 == 0);
        LocalNotificationScheduler.getInstance().processBundle(app(), push);
        return shadowOf(notifications()).getNotification("promo", placement);
    }

    @Test
    public void openingLogsTheOpenAndClearsNotificationsAndBadge() throws Exception {
        postFlat(12, "nope");
        // Launching with localNotificationID is logged as a clicked local open. The launch resets
        // the local flag to "na", removes every notification, clears the badge so it reads the -10
        // default, and starts the upload with the endpoint in gcm_task_extras.
        launch(new Intent().putExtra("localNotificationID", "local-1"));
        JSONObject open = logs("open").get(0);
        assertEquals("local-1", open.getString("notification_id"));
        assertTrue(open.getBoolean("is_clicked"));
        assertTrue(open.getBoolean("is_local"));
        assertEquals("na", NotificationLogStore.getLocalFlag(app()));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(-10, badgeCount());
        Intent upload = shadowOf(app()).getNextStartedService();
        assertEquals(RecordNotificationService.class.getName(), upload.getComponent().getClassName());
        assertEquals(activity.getString(R.string.endpoint), upload.getBundleExtra("gcm_task_extras").getString("endpoint"));
    }

    @Test
    public void resumingAfterADeliveryLogsAnOpenThatWasNotClicked() throws Exception {
        schedule(7, "standard", payload("Hi"));
        String id = logs("sent").get(0).getString("notification_id");
        fire(7);
        // Resuming after a delivery logs an open for the flagged local id, with is_clicked false.
        controller.pause().resume();
        JSONObject open = logs("open").get(0);
        assertEquals(id, open.getString("notification_id"));
        assertFalse(open.getBoolean("is_clicked"));
        assertEquals("na", NotificationLogStore.getLocalFlag(app()));
    }

    @Test
    public void dismissingLogsItAndLowersTheBadge() throws Exception {
        schedule(7, "standard", payload("Hi"));
        Notification first = fire(7);
        schedule(8, "standard", payload("Hi"));
        fire(8);
        assertEquals(2, badgeCount());
        // Sending the delete intent runs DeleteNotificationBroadcastReceiver, which logs a local
        // dismissal and lowers the badge from 2 to 1.
        first.deleteIntent.send();
        waitFor("the dismissal", () -> !logs("dismiss").isEmpty());
        assertTrue(logs("dismiss").get(0).getBoolean("is_local"));
        assertEquals(1, badgeCount());
    }

    @Test
    public void trackingUploadReachesTheBackEndAndClearsTheLogsOnlyWhenAccepted() throws Exception {
        schedule(7, "standard", payload("Hi"));
        Intent task = shadowOf(app()).getNextStartedService();
        Robolectric.buildService(RecordNotificationService.class, task).create().startCommand(0, 1);
        waitFor("the refused upload", () -> backEnd.notificationUploads == 1);
        // Sleeping and then idling gives any late clear of the logs time to happen before the
        // assertion.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kept: the back end refused logs without an mm id", 1, logs("sent").size());

        setMmId("mm-1001");
        // The same task runs again with start id 2 after the mm id is set. The back end accepts
        // the upload, which clears every log.
        Robolectric.buildService(RecordNotificationService.class, task).create().startCommand(0, 2);
        waitFor("the accepted upload", () -> NotificationLogStore.getTrackingLogs(app()).isEmpty());
        assertEquals("sent", backEnd.notificationLogs.get(0).getString("type"));
    }

    @Test
    public void aLogStoredWhileTheUploadIsInFlightStaysForTheNextUpload() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler stores an open log while the upload is being answered. That log is newer
        // than the upload, so it must survive the clear that the accepted response triggers, while
        // the sent log is removed.
        server.createContext("/mmaadhar/recordNotifications", exchange -> {
            NotificationLogStore.trackOpened(app(), "opened-meanwhile", true, true, 1L);
            byte[] accepted = "{\"success\":true}".getBytes();
            exchange.sendResponseHeaders(200, accepted.length);
            exchange.getResponseBody().write(accepted);
            exchange.close();
        });
        server.start();
        try {
            schedule(7, "standard", payload("Hi"));
            Bundle endpoint = RecordNotificationService.makeEndpointBundle("http://127.0.0.1:" + server.getAddress().getPort());
            // Calls onRunTask directly with an endpoint bundle that points at this local server
            // instead of the app's endpoint.
            Robolectric.buildService(RecordNotificationService.class).create().get().onRunTask(new TaskParams("NOTIFTRACKING", endpoint));
            waitFor("the sent log to be cleared", () -> logs("sent").isEmpty());
            assertEquals("opened-meanwhile", logs("open").get(0).getString("notification_id"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void updateActionCancelsOpensTheStoreAndClosesTheShade() throws Exception {
        Notification update = postFlat(13, "haan");
        // The update notification's content intent reaches the update receiver. The receiver
        // cancels the notification, opens the store page and broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS to close the shade.
        update.contentIntent.send();
        waitFor("the update receiver", () -> shadowOf(notifications()).getNotification("promo", 13) == null);
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals("market://details?id=com.jalnerex.ludogame", store.getDataString());
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())));

        // a custom notification with an external primary button reaches the same receiver
        schedule(16, "custom", payload("Update now").put("imagepath", "banner.png").put("button1payload",
                new JSONObject().put("isExternal", 1).put("intent", "com.jalnerex.androidcoresdk.UpdateNowFromNotification")));
        fire(16).contentIntent.send();
        waitFor("the update receiver", () -> shadowOf(notifications()).getNotification("daily", 16) == null);
        // The custom path opens the same store page as the push path.
        assertEquals(store.getDataString(), shadowOf(app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void unlockRepostsOnlyNotificationsGroupedTrue() throws Exception {
        postFlat(40, "nope");
        postFlat(41, "nope");
        long posted = notifications().getActiveNotifications()[0].getPostTime();
        // Moving the clock forward a minute gives a re-post a later post time than the original.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StatusBarNotification[] active = notifications().getActiveNotifications();
        assertEquals(2, active.length);
        for (StatusBarNotification sbn : active) {
            // Only placement 40, posted with triggerOnUnlock true, gets a newer post time, and 41
            // keeps its original one.
            assertEquals(sbn.getId() == 40, sbn.getPostTime() > posted);
        }
    }

    @Test
    public void emojiShortcodesBecomeEmojiOrSpaces() throws Exception {
        schedule(7, "standard", payload(":smile: hi :nosuchname: :+1:"));
        // Known shortcodes are replaced in the posted title, and the unknown shortcode does not
        // appear in it.
        assertEquals("\uD83D\uDE04 hi \uD83D\uDC4D", title(fire(7)));
    }

    @Test
    public void payloadWithoutTitlePostsNothing() throws Exception {
        JSONObject noTitle = payload("x");
        noTitle.remove("title");
        schedule(7, "standard", noTitle);
        // With no title in the payload nothing is posted, so fire returns null.
        assertNull(fire(7));
    }

    @Test
    public void invalidPayloadSetsNoAlarmAndLogsNothing() {
        // A payload that is not valid JSON sets no alarm and leaves no sent log.
        UnityTrampoline.scheduleLocalNotification(7, "daily", 60, "comeback", "standard", false, "{not json");
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        assertTrue(NotificationLogStore.getTrackingLogs(app()).isEmpty());
    }
}
