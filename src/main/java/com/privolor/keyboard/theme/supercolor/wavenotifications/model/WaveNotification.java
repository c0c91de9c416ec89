package com.privolor.keyboard.theme.supercolor.wavenotifications.model;

import java.io.Serializable;

/**
 * One promo notification of a WaveNotificationSet, read from assets/notifications.json. It travels
 * as the "extra_notification_data" extra, so it is Serializable.
 */
public class WaveNotification implements Serializable
{
    public String id;

    /**
     * Day of the cycle, counted from 0, on which the notification is due, e.g. "2".
     */
    public String day;

    /**
     * Local time of day ("HH:mm") from which the notification may be shown.
     */
    public String time;

    public String type;
    public String title;

    /**
     * Play Store package that the offer dialog opens.
     */
    public String packageName;

    /**
     * File name of the cover image on the file server.
     */
    public String coverFile;

    /**
     * "app_screen" opens the screen named by target instead of the offer dialog.
     */
    public String action;
    public String target;

    /**
     * Epoch milliseconds after which the notification is no longer shown; 0 means no end.
     */
    public long expires;

    public boolean shown;

    /**
     * NotificationCompat priority of the posted notification, set by the helper that shows it.
     */
    public int priority;

    public String getTitle()
    {
        return title;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    public boolean isExpired()
    {
        return expires > 0 && System.currentTimeMillis() > expires;
    }
}
