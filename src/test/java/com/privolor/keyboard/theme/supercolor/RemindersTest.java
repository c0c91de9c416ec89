package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.privolor.keyboard.theme.receiver.DailyReceiver;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18: the reminders the app schedules on its start, posted when their alarms fire. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void alarmsPostRemindersOnAChannelAndTheWallpaperReminderOpensTheWallpaperScreen() {
        UserSteps.returningUser();
        AppRunner.Screens home = UserSteps.launch();

        // A day later: the wallpaper was never applied, so the local alarm recalls it.
        UserSteps.fireAlarm(LocalNotificationsHelper.class);
        Notification reminder = UserSteps.posted(3004);
        assertEquals(UserSteps.app().getString(R.string.notification_forgot_apply_wallpaper_title),
                reminder.extras.getString(Notification.EXTRA_TITLE));

        // Two days later: the keyboard app is not installed, so the daily alarm recommends it.
        UserSteps.fireAlarm(DailyReceiver.class);
        assertEquals(Intent.ACTION_VIEW, shadowOf(UserSteps.posted(123).contentIntent).getSavedIntent().getAction());

        AppRunner.Screens tapped = UserSteps.tap(reminder, home.top());
        assertTrue(tapped.runUntil(top -> top instanceof WallpaperActivity, 30_000));
    }
}
