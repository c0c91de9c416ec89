/*
 * Shifts the default Joda time zone so the local hour is 15, starts the app as a returning user,
 * sends a phone unlock and checks that notification 2020 carries the offer title and that tapping
 * it reaches a screen showing that title; the zone saved at construction is restored after the
 * test.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;

import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J17: the day's wave notification, posted when the user unlocks the phone, and its tap. */
@RunWith(RobolectricTestRunner.class)
public class WaveNotificationsTest {

    private final DateTimeZone zone = DateTimeZone.getDefault();

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @After
    public void restoreZone() {
        DateTimeZone.setDefault(zone);
    }

    @Test
    public void phoneWakePostsTheDaysNotificationWhoseTapOpensTheOffer() {
        // The phone's clock shows 15:xx, after the time of day 0's notification (09:00).
        int utcHour = new DateTime(DateTimeZone.UTC).getHourOfDay();
        // The offset keeps the local hour at 15 within -12..11: at 10 UTC, floorMod(17, 24) - 12 =
        // +5; at 20 UTC, floorMod(7, 24) - 12 = -5.
        DateTimeZone.setDefault(DateTimeZone.forOffsetHours(Math.floorMod(15 - utcHour + 12, 24) - 12));
        UserSteps.returningUser();
        AppRunner.Screens home = UserSteps.launch();

        UserSteps.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Runs the main looper for 1.5 s so the unlock's receiver can post the notification before
        // it is looked up.
        home.runUntil(top -> false, 1_500);
        Notification offer = UserSteps.posted(2020);
        String title = "Get the keyboard for your new theme";
        assertEquals(title, offer.extras.getString(Notification.EXTRA_TITLE));

        AppRunner.Screens tapped = UserSteps.tap(offer, home.top());
        assertTrue(tapped.runUntil(top -> UserSteps.texts(top).contains(title), 60_000));
    }
}
