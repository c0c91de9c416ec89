package com.privolor.keyboard.theme.supercolor.wavenotifications.model;

import java.util.ArrayList;

/**
 * A cycle of promo notifications: the list runs day by day and starts over iterations times. A new
 * id restarts the cycle.
 */
public class WaveNotificationSet
{
    /**
     * Stands for "nothing saved yet": no notifications and 0 iterations, which turns the feature
     * off.
     */
    public static final WaveNotificationSet DEFAULT = new WaveNotificationSet();

    public String id = "";
    public int iterations;
    public ArrayList<WaveNotification> notifications = new ArrayList<>();
}
