/*
 * Checks MainActivity against the notifications and preferences that GcmIntentService writes. It
 * reuses the helpers of GcmIntentServiceTest, so each test first posts real pushes and then opens,
 * renews or toggles the activity.
 */
package com.syrenix.nb_town;

import static com.syrenix.nb_town.GcmIntentServiceTest.app;
import static com.syrenix.nb_town.GcmIntentServiceTest.extras;
import static com.syrenix.nb_town.GcmIntentServiceTest.notifications;
import static com.syrenix.nb_town.GcmIntentServiceTest.push;
import static com.syrenix.nb_town.GcmIntentServiceTest.settings;
import static com.syrenix.nb_town.GcmIntentServiceTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void openingAGuestbookNotificationStartsItsKindOver() throws Exception {
        push(extras("2", "Anna", "Hi"));
        push(extras("1", "Gast", "Hallo"));
        push(extras("1", "Gast", "Servus"));

        // Firing the notification's PendingIntent records the activity start, so its component,
        // action and flags can be checked before the activity is built.
        notifications().getNotification(1).contentIntent.send();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The action carries the kind, so the PendingIntents of different kinds stay distinct.
        assertEquals("1", opened.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, opened.getFlags());
        // setup() runs onCreate with this intent, which clears the guestbook state but leaves the
        // chat text pushed earlier.
        Robolectric.buildActivity(MainActivity.class, opened).setup();

        push(extras("1", "Gast", "Moin"));
        // The singular title and the count 1 show that both the text and the count were removed.
        assertEquals("Gast|Moin\n|1", shown(1));
        assertEquals("Hi\n", settings().getString("push_text_chat", ""));
    }

    @Test
    public void newIntentStartsTheOpenedKindOver() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        push(extras("6", "Anfrage", "Anna"));
        // newIntent calls onNewIntent on the running activity, so tag 6 drops the friend-request
        // text left by the push.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("tag", 6));
        assertEquals("", settings().getString("push_text_friends", ""));
    }

    @Test
    public void checkBoxTurnsWordQuestPushesOnAndOff() {
        CheckBox wqPush = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.wq_push_active);
        // The first click ticks the box and stores "1", so the WordQuest push is shown.
        wqPush.performClick();
        push(extras("3", "WordQuest", "Runde 1"));
        assertEquals(1, notifications().size());

        wqPush.performClick();
        push(extras("3", "WordQuest", "Runde 2"));
        // Unticking stored "0", so Runde 2 was dropped and the notification still shows only Runde
        // 1.
        assertEquals("WordQuest|Runde 1\n\n|", shown(3));
        assertEquals("0", settings().getString("wq_push_active", ""));
    }
}
