/*
 * Robolectric tests that run GcmIntentService end to end through push(). push() broadcasts a
 * RECEIVE intent, lets the receiver start the service, calls onHandleIntent by hand and checks
 * that the wake lock is taken and then let go. Each test then reads the posted notifications,
 * their sounds and the preferences to pin down, for each "kind" extra, how texts stack, which
 * title is used and when nothing is shown.
 */
package com.syrenix.nb_town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpServer;

import community.PingServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return app().getSharedPreferences(GcmIntentService.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static Bundle extras(String kind, String title, String message) {
        Bundle extras = new Bundle();
        extras.putString("kind", kind);
        extras.putString("title", title);
        extras.putString("message", message);
        return extras;
    }

    /**
     * Sends a push as Android delivers it, to GcmBroadcastReceiver through the manifest, then does the
     * host's part: the service that the receiver started handles its intent and releases the wake lock.
     */
    static void push(Bundle extras) {
        // The broadcast is ordered, so the receiver's setResultCode is allowed, and it carries the
        // package-name category that GCM puts on its RECEIVE intents.
        Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName());
        app().sendOrderedBroadcast(receive.putExtras(extras), null);
        // Delivery is queued on the main looper, and idling it runs onReceive before the started
        // service is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The started intent is passed on because it holds the wake-lock extra that
        // completeWakefulIntent needs to release the lock checked next.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** The title, big text and summary of notification id. */
    static String shown(int id) {
        // A missing extra would print as "null", so an empty part after a bar means the service
        // set an empty text.
        Bundle shown = notifications().getNotification(id).extras;
        return shown.getCharSequence(Notification.EXTRA_TITLE) + "|" + shown.getCharSequence(Notification.EXTRA_BIG_TEXT)
                + "|" + shown.getCharSequence(Notification.EXTRA_SUMMARY_TEXT);
    }

    static void assertSound(int id, int raw) {
        // The sound must be a URI built from the fixed package name and the raw resource id.
        assertEquals(Uri.parse("android.resource://com.syrenix.nb_town/" + raw), notifications().getNotification(id).sound);
    }

    @Test
    public void guestbookPushesAddUpUnderThePluralTitle() {
        push(extras("1", "Neuer Eintrag", "Hallo"));
        // First entry: singular title, the message plus a newline as text, and the count 1 as
        // summary.
        assertEquals("Neuer Eintrag|Hallo\n|1", shown(1));
        push(extras("1", "Neuer Eintrag", "Servus"));
        // Second entry: plural title, newest message above the older text, count 2, and the same
        // id 1, so there is still one notification.
        assertEquals("Neue Gästebucheinträge|Servus\nHallo\n|2", shown(1));
        assertSound(1, R.raw.ding);
        assertEquals(2, settings().getInt("push_number_gb", 0));
        assertEquals(1, notifications().size());
    }

    @Test
    public void chatPushesKeepTheirOwnTextAndCount() {
        // The preset guestbook text proves that kind 2 neither shows nor clears "push_text".
        settings().edit().putString("push_text", "Gast\n").commit();
        push(extras("2", "Anna", "Hi"));
        push(extras("2", "Anna", "Wie gehts?"));
        assertEquals("Neue Nachrichten|Wie gehts?\nHi\n|2", shown(2));
        assertEquals(2, settings().getInt("push_number_chat", 0));
        assertEquals("Gast\n", settings().getString("push_text", ""));
    }

    @Test
    public void wordQuestPushesShowOnlyWhileActive() {
        // wq_push_active is unset, so this push is dropped.
        push(extras("3", "WordQuest", "Runde 1"));
        assertEquals(0, notifications().size());

        settings().edit().putString("wq_push_active", "1").commit();
        push(extras("3", "WordQuest", "Runde 2"));
        // Kind 1 with this title goes to WordQuest's id 3 with the alarm sound, stacked over Runde
        // 2 with blank lines and no count.
        push(extras("1", "WordQuest Eilmeldung!", "Runde 3"));
        assertEquals("WordQuest Eilmeldung!|Runde 3\n\nRunde 2\n\n|", shown(3));
        assertSound(3, R.raw.notf_alarm);
        assertEquals(1, notifications().size());
    }

    @Test
    public void kindFiveOnlySetsTheId() {
        push(extras("5", "Titel", "Text"));
        // Kind 5 only leaves its number in the static NOTIFICATION_ID.
        assertEquals(Integer.valueOf(5), GcmIntentService.NOTIFICATION_ID);
        assertEquals(0, notifications().size());
    }

    @Test
    public void friendRequestsStackWithoutACount() {
        push(extras("6", "Anfrage", "Anna"));
        push(extras("6", "Anfrage", "Ben"));
        // Friend requests stack newest first, each followed by a blank line, with an empty
        // summary.
        assertEquals("Anfrage|Ben\n\nAnna\n\n|", shown(6));
    }

    @Test
    public void kindSevenReplacesTheLastMessage() {
        push(extras("7", "Info", "Erste"));
        push(extras("7", "Info", "Zweite"));
        // The second message replaces the first, and kind 7 writes no preferences.
        assertEquals("Info|Zweite|", shown(7));
        assertTrue(settings().getAll().isEmpty());
    }

    @Test
    public void filteredPushesPostNothing() {
        // An empty bundle has no kind, and a "send_error" type is not a plain message, so neither
        // push posts anything.
        push(new Bundle());
        Bundle error = extras("1", "Gast", "Hallo");
        error.putString("message_type", "send_error");
        push(error);
        assertEquals(0, notifications().size());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app(), MainActivity.class);
        // With MainActivity as the top task and the screen interactive, which is Robolectric's
        // default, the push is held back.
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        push(extras("1", "Gast", "Hallo"));
        assertEquals(0, notifications().size());

        // With the screen off, the app's own activity on top no longer keeps the push back.
        shadowOf((PowerManager) app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        push(extras("1", "Gast", "Hallo"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void pingPostsTheUidAndNotifiesNothing() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the ping URL.
        HttpServer server = PingServer.start(0);
        settings().edit().putString("ping_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/funktionen/get_app_ping.php").commit();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // PingServer prints each request body, so stdout is captured to find the posted uid.
        System.setOut(new PrintStream(printed, true));
        try {
            push(extras("4", "42", null));
        } finally {
            // Restoring stdout and stopping the server in finally keeps later tests printing
            // normally even if push() fails.
            System.setOut(out);
            server.stop(0);
        }
        assertTrue(printed.toString().contains("uid=42"));
        // Nothing listens there now: the push still ends quietly, and push() sees the wake lock go.
        push(extras("4", "42", null));
        assertEquals(0, notifications().size());
    }
}
