package com.privolor.livewallpaper.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Notification setup shared by the app's foreground services.
 */
public class ServiceHelper {

    /**
     * Creates the low-importance "services" channel the foreground notifications are posted on.
     * Creating an existing channel again does nothing. Channels exist from API 26.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel("services",
                context.getString(R.string.services_notification_channel), NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
