package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.privolor.keyboard.theme.supercolor.callscreen.CallerSettings;
import com.privolor.keyboard.theme.supercolor.helper.stats.SessionStats;
import com.privolor.testing.AppRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Steps of a user who has run the app before, and what Android does for the app's alarms and notifications. */
final class UserSteps {

    private UserSteps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A user who went through the first run earlier: language and onboarding seen, overlay permission asked. */
    static void returningUser() {
        SessionStats.onLanguageScreenShown(app());
        SessionStats.onOnboardingShown(app());
        CallerSettings.setAskOverlayPermission(app(), false);
    }

    /** Starts the app from the launcher and waits for the home screen. */
    static AppRunner.Screens launch() {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        assertTrue(screens.runUntil(UserSteps::isHome, 60_000));
        return screens;
    }

    static boolean isHome(Activity top) {
        return top instanceof Main && top.findViewById(R.id.loadingScreen).getVisibility() == View.GONE;
    }

    /** Lets the time pass on the main looper. */
    static void idle(long millis) {
        AppRunner.runUntil(() -> false, millis);
    }

    /** The texts on the activity's windows, its dialogs' included. */
    static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        for (View root : AppRunner.windowsOf(activity)) {
            out.addAll(AppRunner.texts(root));
        }
        return out;
    }

    /** The view with the id on the topmost of the activity's windows that has one, or null. */
    static View view(Activity activity, int id) {
        List<View> roots = AppRunner.windowsOf(activity);
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** Fires the alarm that the app set for the receiver, as AlarmManager does when it is due. */
    static void fireAlarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getName());
    }

    /** The posted notification with the id; it must be on a channel the app has created. */
    static Notification posted(int id) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull("notification " + id, notification);
        assertNotNull("channel id of " + id, notification.getChannelId());
        assertNotNull("channel of " + id, manager.getNotificationChannel(notification.getChannelId()));
        return notification;
    }

    /** The user taps the notification: the activity its content intent names starts (the app's former screens closed). */
    static AppRunner.Screens tap(Notification notification, Activity former) {
        former.finish();
        return new AppRunner.Screens(Main.class, shadowOf(notification.contentIntent).getSavedIntent());
    }
}
