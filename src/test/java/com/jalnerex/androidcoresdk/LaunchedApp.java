package com.jalnerex.androidcoresdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.GameBackEnd;

/**
 * Test helper: launches UnityPlayerNativeActivity as Android does and runs the back-end stand-in
 * at the app's endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    static GameBackEnd backEnd;
    ActivityController<UnityPlayerNativeActivity> controller;
    UnityPlayerNativeActivity activity;

    UnityPlayerNativeActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    UnityPlayerNativeActivity launch(Intent intent) {
        // the app opens a store per call and closes only some: keep the leak reports out of the log
        CloseGuard.setEnabled(false);
        intent.setClass(app(), UnityPlayerNativeActivity.class);
        controller = Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static GameBackEnd startBackEnd() throws Exception {
        if (backEnd == null) {
            backEnd = new GameBackEnd(app().getString(R.string.endpoint), new File("stubs/backend/files"));
        }
        return backEnd;
    }

    @AfterClass
    public static void stopBackEnd() {
        if (backEnd != null) {
            backEnd.stop();
            backEnd = null;
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static String b64(String text) {
        return Base64.encodeToString(text.getBytes(), Base64.NO_WRAP);
    }

    static PersistentDB store() {
        return new PersistentDB(app());
    }

    /** The mm id that the back end knows this player by, stored as Unity stores it. */
    static void setMmId(String mmId) {
        UnityTrampoline.setInPersistentDB(PersistentDB.defaultTag, new String[]{PersistentDB.appId}, new String[]{b64(mmId)}, "string", true);
    }

    static Boolean flag(String tag, String key) {
        String value = store().getValue(tag, key, false);
        return value == null ? null : value.charAt(0) == 1;
    }
}
