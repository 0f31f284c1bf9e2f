/*
 * Drives the app's start-up path as one Robolectric run: launch from a launcher intent, start the
 * back end, then call UnityTrampoline in a game's order and print each answer via say. Order
 * matters: the mm id and store rows come before sync and backup, sync must finish before the
 * bundle download, the download must set need_to_migrate before migration, and the backup must
 * land before the restore; waitFor polls for each of these.
 */
package com.jalnerex.androidcoresdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The start: the back-end stand-in runs, Android launches UnityPlayerNativeActivity, and this
 * example plays the Unity game's part through UnityTrampoline, printing what comes back. Run it
 * with the README's start command.
 */
public class StartExample extends LaunchedApp {

    @Test
    public void playTheGamesPart() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        startBackEnd();
        say("launched", activity.getComponentName().flattenToShortString() + ", back end at " + activity.getString(R.string.endpoint));
        say("getConfigVersion", ComaConfig.getConfigVersion());
        say("getNetworkConnectionType", UnityTrampoline.getNetworkConnectionType());
        say("isGooglePlayServicesAvailable", UnityTrampoline.isGooglePlayServicesAvailable());

        // Set before the backup, since the back end files the uploaded store under this id and the
        // later wait checks for it by the same id.
        setMmId("mm-1001");
        UnityTrampoline.setInPersistentDB("System_Variant", new String[]{"Build_Variant"}, new String[]{b64("low")}, "string", false);
        UnityTrampoline.setInPersistentDB("Game", new String[]{"coins"}, new String[]{b64("120")}, "string", false);
        say("getFromPersistentDB", UnityTrampoline.getFromPersistentDB("Game", new String[]{"coins"}, false));

        // The sync runs in the background; the wait ends once the coma_load_op tag holds a
        // need_to_download_assets value, and only then is the config version read again.
        UnityTrampoline.triggerComaSync(5000);
        waitFor("the config", () -> flag("coma_load_op", "need_to_download_assets") != null);
        say("triggerComaSync -> config version", ComaConfig.getConfigVersion());
        say("  need_to_download_assets", flag("coma_load_op", "need_to_download_assets"));
        say("  queued", store().getStringMap("asset_bundles", "to_be_downloaded_asset_urls_map"));

        UnityTrampoline.startAssetBundleDownload();
        waitFor("the bundles", () -> Boolean.TRUE.equals(flag("coma_load_op", "need_to_migrate")));
        say("startAssetBundleDownload -> tmp/", Arrays.toString(new File(UnityTrampoline.getRootDir(), "tmp").list()));
        // No wait follows, so the listing printed next assumes the move into AssetBundles is done
        // when the call returns.
        UnityTrampoline.migrateAssetBundles();
        say("migrateAssetBundles -> AssetBundles/", Arrays.toString(new File(UnityTrampoline.getRootDir(), "AssetBundles").list()));

        UnityTrampoline.scheduleLocalNotification(7, "daily", 60, "comeback", "standard", false,
                "{\"title\":\"Your dice miss you :smile:\",\"subtitle\":\"Come play\",\"icon\":\"app_icon\"}");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm is fired by sending its PendingIntent directly rather than waiting
        // out its delay; the notification then appears under tag daily and id 7, the tag and id
        // passed when scheduling.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the notification", () -> shadowOf(notifications).getNotification("daily", 7) != null);
        Notification shown = shadowOf(notifications).getNotification("daily", 7);
        say("scheduleLocalNotification -> alarm fired, shown", shown.extras.getCharSequence(Notification.EXTRA_TITLE));

        UnityTrampoline.gzipAndUploadPersistent();
        waitFor("the backup", () -> backEnd.hasPdb("mm-1001"));
        // Callbacks add to a concurrent list because they may arrive on another thread; the test
        // polls until the first answer is there.
        CopyOnWriteArrayList<Boolean> restored = new CopyOnWriteArrayList<>();
        UnityTrampoline.downloadAndUnzipPersistent(restored::add);
        waitFor("the restore", () -> !restored.isEmpty());
        say("gzipAndUploadPersistent, downloadAndUnzipPersistent -> cb", restored.get(0));

        CopyOnWriteArrayList<String> aid = new CopyOnWriteArrayList<>();
        UnityTrampoline.fetchGoogleAID((id, error, limit) -> aid.add("(\"" + id + "\", \"" + error + "\", " + limit + ")"));
        waitFor("the advertising id", () -> !aid.isEmpty());
        say("fetchGoogleAID -> cb", aid.get(0));
    }

    static void say(String call, Object answer) {
        System.out.println("[example] " + call + ": " + answer);
    }
}
