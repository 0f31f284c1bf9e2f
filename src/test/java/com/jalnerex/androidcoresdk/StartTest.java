/*
 * Each test launches the activity first, since UnityTrampoline's static activity, context and
 * store are filled in by that start, then drives a trampoline call and reads the outcome back from
 * Robolectric's shadows or the store. The helpers answer and install fake what the platform would
 * supply: a permission screen's result and an installed package.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What hangs on the activity's start: the statics and shipped config, referrals, focus,
 * permissions, the exit dialog, device queries, settings and sharing, and streaming asset copies.
 */
public class StartTest extends LaunchedApp {

    @Test
    public void startPublishesStaticsAndLoadsShippedConfig() {
        launch();
        // Launching fills the trampoline's statics: the activity itself, and the application
        // context rather than the activity as the context.
        assertSame(activity, UnityTrampoline.myActivity);
        assertSame(app(), UnityTrampoline.myContext);
        assertNotNull(UnityTrampoline.persistentDB);
        // The start leaves ConfigData.db in the files directory, and the config version reads 1
        // before any sync has run.
        assertTrue(new File(app().getFilesDir(), "ConfigData.db").exists());
        assertEquals(1, ComaConfig.getConfigVersion());
    }

    @Test
    public void referralExtrasAreStored() {
        launch(new Intent().putExtra("appEndpoint", "ludo://tournament")
                .putExtra("data", "{\"room\":\"42\",\"rules\":{\"quick\":true}}")
                .putExtra("analyticspayload", "{\"campaign\":\"winter\"}"));
        // Trace of the extras: appEndpoint is kept as Referral_url; the data JSON becomes a string
        // map whose plain string stays as is (room gives 42) while a nested object is kept as its
        // JSON text; analyticspayload is stored verbatim. All three are read as unencrypted rows.
        PersistentDB store = store();
        assertEquals("ludo://tournament", store.getValue("Internal_referrer", "Referral_url", false));
        assertEquals("42", store.getStringMap("Internal_referrer", "Referral_params").get("room"));
        assertEquals("{\"quick\":true}", store.getStringMap("Internal_referrer", "Referral_params").get("rules"));
        assertEquals("{\"campaign\":\"winter\"}", store.getValue("Internal_referrer", "Referral_analytics_data", false));
    }

    @Test
    public void focusChangesReachTheHandler() {
        launch();
        List<Boolean> seen = new ArrayList<>();
        UnityTrampoline.setOnFocusChangedHandler(seen::add);
        // Each focus change reaches the handler in the order it happened.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        assertEquals(List.of(false, true), seen);
    }

    @Test
    public void permissionRequestsReportGrantedDeniedAndPermanentlyDenied() {
        launch();
        List<Float> results = new ArrayList<>();
        assertFalse(UnityTrampoline.checkPermission(Manifest.permission.CAMERA));

        // Results come back as floats: 1 for granted, 0 for denied, 2 for permanently denied, as
        // the final assertion shows.
        UnityTrampoline.requestPermission(Manifest.permission.CAMERA, "Camera", results::add);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // The shadow app's permission state is granted separately from the delivered result, so
        // the later checkPermission sees CAMERA as granted.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        answer(asked, PackageManager.PERMISSION_GRANTED);
        assertTrue(UnityTrampoline.checkPermission(Manifest.permission.CAMERA));

        UnityTrampoline.requestPermission(Manifest.permission.RECORD_AUDIO, "Microphone", results::add);
        asked = shadowOf(activity).getLastRequestedPermission();
        answer(asked, PackageManager.PERMISSION_DENIED);
        // asked before and no rationale to show: permanently denied, without asking again
        UnityTrampoline.requestPermission(Manifest.permission.RECORD_AUDIO, "Microphone", results::add);

        assertEquals(List.of(1f, 0f, 2f), results);
    }

    /** Delivers the user's answer the way the system's permission screen does. */
    private void answer(ShadowActivity.PermissionsRequest asked, int result) {
        // The extras and the requestPermissions who-string match what the platform's permission
        // screen returns, so the activity routes this result to its permission-result handling
        // rather than to onActivityResult.
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void exitDialogShowsItsTextsAndPositiveFinishes() {
        launch();
        UnityTrampoline.showExitDialog("Leave?", "Quit the game?", "Yes", "No");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave?", shadowOf(dialog).getTitle().toString());
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog button clicks are delivered through a Handler message, so the main looper
        // must be idled before the positive action's finish shows.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() {
        launch();
        assertFalse(UnityTrampoline.getIfAppIsInstalledOrNot("com.whatsapp"));
        install("com.whatsapp");
        assertTrue(UnityTrampoline.getIfAppIsInstalledOrNot("com.whatsapp"));
        assertTrue(UnityTrampoline.getListOfInstalledApps().contains("com.whatsapp"));
        // ANDROID_ID is written into the shadowed secure settings first, so getAndroidId is
        // expected to read that setting back unchanged.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", UnityTrampoline.getAndroidId());
        assertEquals(app().getFilesDir().getAbsolutePath(), UnityTrampoline.getRootDir());
        // Robolectric's default network state reports a connection, so any type other than
        // NO_CONNECTION passes.
        assertNotEquals("NO_CONNECTION", UnityTrampoline.getNetworkConnectionType());
        assertTrue(UnityTrampoline.checkIfNotificationEnabled());
    }

    @Test
    public void shareTargetsTheNamedAppOrAChooser() {
        launch();
        // Sharing to a known app that is not installed starts nothing; after install the intent
        // names that package and carries the text as EXTRA_TEXT.
        UnityTrampoline.share("whatsapp", "Join my table");
        assertNull("whatsapp is not installed", shadowOf(app()).getNextStartedActivity());

        install("com.whatsapp");
        UnityTrampoline.share("whatsapp", "Join my table");
        Intent shared = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.whatsapp", shared.getPackage());
        assertEquals("Join my table", shared.getStringExtra(Intent.EXTRA_TEXT));

        // Another app name, with nothing installed for it, gets a chooser instead; a null name
        // starts nothing.
        UnityTrampoline.share("telegram", "Join my table");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());
        UnityTrampoline.share(null, "Join my table");
        assertNull("no app named", shadowOf(app()).getNextStartedActivity());

        UnityTrampoline.OpenPhoneSettings();
        Intent settings = shadowOf(app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings URI uses the application id com.jalnerex.ludogame, which differs from this
        // Java package.
        assertEquals("package:com.jalnerex.ludogame", settings.getDataString());
    }

    @Test
    public void streamingAssetIsCopiedToThePath() throws Exception {
        launch();
        File target = new File(app().getCacheDir(), "copy.db");
        UnityTrampoline.copyFileFromStreamingAssetsToPath("ConfigData.db", target.getPath());
        // The source file is read by a path relative to the working directory, so the test has to
        // run from the module's root.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/ConfigData.db").toPath()), Files.readAllBytes(target.toPath()));
    }

    /**
     * Registers a package with the shadow package manager so installed-app lookups and
     * package-targeted intents can find it.
     */
    static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 12451000;
        shadowOf(app().getPackageManager()).installPackage(info);
    }
}
