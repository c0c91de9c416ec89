/*
 * Receives its own alarm and picks the reminder to post. schedule points an alarm at this receiver
 * with the fixed request code 0, and onReceive reads the ThemeSettings and RewardSettings flags to
 * post at most one reminder each time it fires. Every reminder goes through show, which creates
 * the channel before posting and keys its PendingIntent by the reminder's id. onReceive does not
 * set a new alarm itself.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications.local;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.reward.RewardSettings;

import java.util.concurrent.TimeUnit;

/**
 * Reminders posted by the app itself. schedule sets one alarm a day after the last visit; when it
 * fires, the first unfinished step is recalled: set the live wallpaper (once), then set the
 * keyboard, then a waiting daily reward. Tapping a reminder opens Main with
 * "extra_local_notification_action" (or "extra_reward_action" for the reward).
 */
public class LocalNotificationsHelper extends BroadcastReceiver
{
    private static final String CHANNEL_ID = "reminders";

    private static final int ID_REWARD = 3001;
    private static final int ID_UPDATE_KEYBOARD = 3002;
    private static final int ID_FORGOT_APPLY_KEYBOARD = 3003;
    private static final int ID_FORGOT_APPLY_WALLPAPER = 3004;

    /**
     * Replaces the pending alarm, so each visit moves the reminder a day later.
     */
    public static void schedule(Context context)
    {
        // The intent has no extras and the request code is always 0, so every call matches the
        // same PendingIntent; AlarmManager.set then replaces the earlier alarm instead of adding a
        // second one.
        Intent intent = new Intent(context, LocalNotificationsHelper.class);
        // Android 12 (S) and later require a mutability flag, so only those versions get
        // FLAG_IMMUTABLE.
        int piFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, piFlag);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP counts wall-clock time and wakes the device; set, unlike setExact, lets the
        // system delay delivery. For example, a call at 09:00 asks for 09:00 the next day.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1), pendingIntent);
        Log.d("LocalNotifications", "schedule");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The branches are checked in order, so one alarm posts at most one reminder. The
        // wallpaper reminder is flagged as shown right after it is posted, so it appears only once
        // and later alarms fall through to the keyboard check.
        if (!ThemeSettings.isClickApplyWallpaper(context) && !ThemeSettings.isNotifRemindWallpaperShown(context))
        {
            showForgotApplyWallpaperNotification(context, "action_open_set_wallpaper_screen");
            ThemeSettings.setNotifRemindWallpaperShown(context);
        }
        else if (!ThemeSettings.isClickSetKeyboard(context))
        {
            // This reminder has no shown flag, so it comes back on every alarm until the keyboard
            // has been set.
            showForgotApplyKeyboardNotification(context, "action_open_set_keyboard_screen");
        }
        else if (RewardSettings.isGiftAvailable(context))
        {
            // Reached only once the keyboard has been set and the wallpaper step is done or has
            // already been reminded; if no gift is waiting, the alarm posts nothing.
            showRewardNotification(context);
        }
    }

    public static void showRewardNotification(Context context)
    {
        Intent intent = new Intent(context, Main.class);
        // Main receives a boolean extra here instead of the action string that actionIntent sets.
        intent.putExtra("extra_reward_action", true);
        show(context, ID_REWARD, R.string.notification_reward_title, R.string.notification_reward_text, intent);
        new FirebaseEventsHelper(context).sendDailyRewardNotificationShown();
    }

    public static void showUpdateKeyboardNotification(Context context, String action)
    {
        show(context, ID_UPDATE_KEYBOARD, R.string.notification_update_keyboard_title, R.string.notification_update_keyboard_text, actionIntent(context, action));
    }

    public static void showForgotApplyKeyboardNotification(Context context, String action)
    {
        show(context, ID_FORGOT_APPLY_KEYBOARD, R.string.notification_forgot_apply_keyboard_title, R.string.notification_forgot_apply_keyboard_text, actionIntent(context, action));
    }

    public static void showForgotApplyWallpaperNotification(Context context, String action)
    {
        show(context, ID_FORGOT_APPLY_WALLPAPER, R.string.notification_forgot_apply_wallpaper_title, R.string.notification_forgot_apply_wallpaper_text, actionIntent(context, action));
    }

    private static Intent actionIntent(Context context, String action)
    {
        // The flags are added later in show, so this only names the target and the action.
        Intent intent = new Intent(context, Main.class);
        intent.putExtra("extra_local_notification_action", action);
        return intent;
    }

    /**
     * Creates the reminders channel (a no-op when it exists) and returns its id; every notification the app posts uses it.
     */
    public static String createChannel(Context context)
    {
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(context.getString(R.string.reminders_channel))
                        .build());
        return CHANNEL_ID;
    }

    /**
     * Each reminder has its own id, so it replaces only an earlier reminder of the same kind.
     */
    private static void show(Context context, int id, int titleRes, int textRes, Intent intent)
    {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Called on every post so the channel exists before notify; on Android 8 and later a
        // notification sent to a channel that does not exist is not shown.
        createChannel(context);

        // NEW_TASK is required to start an activity from a non-activity context such as a
        // receiver. CLEAR_TOP reuses a running Main and removes the activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        // The reminder id is also the request code, so each kind keeps its own PendingIntent. With
        // one shared code, FLAG_UPDATE_CURRENT would overwrite the extras of another reminder that
        // is still visible.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, piFlag);

        // No priority is set, so on Android 8 and later the channel's default importance applies.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(id, builder.build());
    }
}
