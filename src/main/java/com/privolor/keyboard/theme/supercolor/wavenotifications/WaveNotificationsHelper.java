package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotificationSet;

import java.util.concurrent.TimeUnit;

/**
 * State and display of the wave notifications. The cycle state (current day, iteration, last
 * update and the saved set) lives in the multi-process default preferences. A due notification
 * goes through InvisibleActivity, which posts it while the user is on the device; tapping it
 * opens Main with the notification in "extra_notification_data".
 */
public class WaveNotificationsHelper
{
    private static final String CHANNEL_ID = "wave_notifications";
    private static final int NOTIFICATION_ID = 2020;

    /**
     * Registered once per process on the application context, since the user-present broadcast
     * reaches only receivers registered at run time on Android 8 and later.
     */
    private static NewPhoneWakeListener wakeListener;

    public static String getString(Context context, String key, String defaultValue)
    {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value)
    {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static int getCurrentDay(Context context)
    {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getInt("notifications_current_day", 0);
    }

    public static void setCurrentDay(int day, Context context)
    {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putInt("notifications_current_day", day).apply();
    }

    public static int getIteration(Context context)
    {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getInt("notifications_iteration", 0);
    }

    public static void setIteration(int iteration, Context context)
    {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putInt("notifications_iteration", iteration).apply();
    }

    public static long getLastUpdateTime(Context context)
    {
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getLong("notifications_last_update", 0L);
    }

    public static void setLastUpdateTime(Context context, long time)
    {
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putLong("notifications_last_update", time).apply();
    }

    /**
     * Same rule as the daily checker: a full day since the last update.
     */
    public static boolean shouldFetch(Context context)
    {
        return System.currentTimeMillis() - getLastUpdateTime(context) >= TimeUnit.DAYS.toMillis(1);
    }

    /**
     * Lets the daily checker load the bundled set and move the cycle on, and starts listening for
     * the user unlocking the device.
     */
    public void fetch(Context context)
    {
        Context appContext = context.getApplicationContext();
        appContext.sendBroadcast(new Intent(appContext, WaveNotificationsDailyChecker.class));

        if (wakeListener == null)
        {
            wakeListener = new NewPhoneWakeListener();
            appContext.registerReceiver(wakeListener, new IntentFilter(Intent.ACTION_USER_PRESENT), Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Clears the shown flags of the saved set, so its notifications can be shown again.
     */
    public static void refresh(Context context)
    {
        WaveNotificationSet set = WaveNotificationsDailyChecker.loadSavedSet(context);
        for (WaveNotification item : set.notifications)
        {
            item.setShown(false);
        }
        WaveNotificationsDailyChecker.saveSet(context, set);
    }

    /**
     * The first notification of the saved set not shown yet, from the current day on; null if
     * there is none.
     */
    public static WaveNotification getNextNotification(Context context)
    {
        int currentDay = getCurrentDay(context);
        for (WaveNotification item : WaveNotificationsDailyChecker.loadSavedSet(context).notifications)
        {
            if (!item.shown && Integer.parseInt(item.day) >= currentDay) return item;
        }
        return null;
    }

    /**
     * Hands the notification to InvisibleActivity, which posts it with the given NotificationCompat
     * priority once it is sure the user is on the device.
     */
    public static void showNotification(Context context, WaveNotification notification, int priority)
    {
        Log.d("WaveNotificationsHelper", "showNotification " + notification.id);
        notification.priority = priority;
        Intent intent = new Intent(context, InvisibleActivity.class);
        intent.putExtra("extra_notification_data", notification);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Posts the system notification. Each new one replaces the previous.
     */
    public static void displayNotification(Context context, WaveNotification notification)
    {
        Log.d("WaveNotificationsHelper", "displayNotification " + notification.id);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                        .setName(context.getString(R.string.wave_notifications_channel))
                        .build());

        Intent intent = new Intent(context, Main.class);
        intent.putExtra("extra_notification_data", notification);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int piFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent, piFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentTitle(notification.getTitle())
                .setPriority(notification.priority)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Analytics parameters of a notification event: the event name as "action", and the
     * notification's id and type.
     */
    public static Bundle createEventBundle(String eventName, WaveNotification notification)
    {
        Bundle bundle = new Bundle();
        bundle.putString("action", eventName);
        bundle.putString("id", notification.id);
        bundle.putString("type", notification.type);
        return bundle;
    }
}
