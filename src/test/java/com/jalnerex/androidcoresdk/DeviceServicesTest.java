/*
 * Checks the device-facing calls of UnityTrampoline on a launched activity: the push token through
 * RegistrationIntentService, screen events through ListenerService, the advertising id with and
 * without the Play services package, the Play services version and the support chat restore id. A
 * started service is only recorded and does not run, so runStartedService takes the next started
 * intent, checks its class and runs that service.
 */
package com.jalnerex.androidcoresdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.freshchat.consumer.sdk.Freshchat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push registration, screen off and on, the advertising id, Play services and the support chat.
 */
public class DeviceServicesTest extends LaunchedApp {

    @Before
    public void start() {
        launch();
    }

    static void runStartedService(Class<? extends android.app.Service> service) {
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Runs the service with the recorded intent, flags 0 and start id 1, as the system would
        // after startService.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void registrationHandsTheTokenOrTheFailureToTheBridge() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        UnityTrampoline.SetUnityBridge(new UnityTrampoline.UnityBridge() {
            public void OnGCMToken(String token) { answers.add("token " + token); }
            public void OnGCMTokenFailed() { answers.add("failed"); }
            public void OnInterrupt(String detail) { }
        });
        UnityTrampoline.registerForGCM("1234567890");
        runStartedService(RegistrationIntentService.class);
        // A numeric sender id yields a token of at least eight non-space characters.
        waitFor("the token", () -> answers.size() == 1);
        assertTrue(answers.get(0).matches("token \\S{8,}"));

        // A blank sender id makes registration fail, and the failure reaches OnGCMTokenFailed.
        UnityTrampoline.registerForGCM(" ");
        runStartedService(RegistrationIntentService.class);
        waitFor("the failure", () -> answers.size() == 2);
        assertEquals("failed", answers.get(1));
    }

    @Test
    public void screenOffAndOnReachTheirHandlers() {
        List<String> events = new ArrayList<>();
        UnityTrampoline.setScreenOffHandler(() -> events.add("off"));
        runStartedService(ListenerService.class);
        // The on handler is set only after the receiver is registered, and it still receives its
        // event.
        UnityTrampoline.setScreenOnHandler(() -> events.add("on"));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Broadcasts are delivered on the main looper, so idling it runs the receiver for both
        // intents in order.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("off", "on"), events);
    }

    @Test
    public void advertisingIdComesWithPlayServicesAndAnErrorWithout() throws Exception {
        List<Object[]> answers = new CopyOnWriteArrayList<>();
        UnityTrampoline.fetchGoogleAID((id, error, limit) -> answers.add(new Object[]{id, error, limit}));
        // Without the Play services package the callback gets an empty id, a non-empty error and
        // limit false.
        waitFor("the error", () -> answers.size() == 1);
        assertEquals("", answers.get(0)[0]);
        assertFalse(((String) answers.get(0)[1]).isEmpty());
        assertEquals(false, answers.get(0)[2]);

        // Installing the package lets the id fetch succeed with an empty error.
        StartTest.install("com.google.android.gms");
        UnityTrampoline.fetchGoogleAID((id, error, limit) -> answers.add(new Object[]{id, error, limit}));
        waitFor("the id", () -> answers.size() == 2);
        assertTrue(((String) answers.get(1)[0]).length() > 8);
        assertEquals("", answers.get(1)[1]);
    }

    @Test
    public void playServicesAnswersFromTheDevice() {
        assertFalse(UnityTrampoline.isGooglePlayServicesAvailable());
        assertEquals(-1, UnityTrampoline.getGooglePlayServiceVersion());
        StartTest.install("com.google.android.gms");
        // The version is read from the installed package's info, and -1 means the package is
        // absent.
        assertEquals(12451000, UnityTrampoline.getGooglePlayServiceVersion());
    }

    @Test
    public void supportChatPersistsAGeneratedRestoreIdOnly() {
        // A restore id given by the caller is not written to the store. Only an empty one makes a
        // new id, which is stored and set on the chat user.
        UnityTrampoline.setFreshChatUserId("mm-1001", "restore-given");
        assertNull(store().getValue("freshchat", "freshchat_restore_id", false));

        UnityTrampoline.setFreshChatUserId("mm-1001", "");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String restoreId = store().getValue("freshchat", "freshchat_restore_id", false);
        assertNotNull(restoreId);
        assertEquals(restoreId, Freshchat.getInstance(app()).getUser().getRestoreId());

        List<Float> unread = new ArrayList<>();
        UnityTrampoline.getFreshChatUnreadCount(unread::add);
        // A new user has no unread messages, and the count is passed to the callback synchronously
        // as a float.
        assertEquals(List.of(0f), unread);
    }
}
