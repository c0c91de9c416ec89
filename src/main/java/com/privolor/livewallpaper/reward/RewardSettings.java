package com.privolor.livewallpaper.reward;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

/**
 * Stored times of the reward flow: when rewards started, the last claim and the last opened daily
 * chest. A gift (the daily chests) is due one day after the last chest was opened, until every
 * reward has been claimed.
 */
public class RewardSettings
{
    private static final long GIFT_INTERVAL_MILLIS = TimeUnit.DAYS.toMillis(1);

    /**
     * -1 until setStartTime stores the first value.
     */
    public static long getStartTime(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("key_pref_rewards_start_time", -1L);
    }

    public static void setStartTime(Context context, long time)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_pref_rewards_start_time", time).apply();
    }

    public static void setLastClaimTime(Context context, long time)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_pref_rewards_last_claim_time", time).apply();
    }

    /**
     * Ends the gifts: once set, no gift is due and the gift timer is off.
     */
    public static void markAllClaimed(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_rewards_all_claimed", true).apply();
    }

    public static boolean isGiftTimerDisabled(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_rewards_all_claimed", false);
    }

    public static void setLastChestOpenTime(Context context, long time)
    {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("key_pref_rewards_last_chest_open_time", time).apply();
    }

    /**
     * With no chest opened yet the stored time is 0, so the first gift is due at once.
     */
    public static long getNextGiftTimeMillis(Context context)
    {
        long lastChestOpenTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("key_pref_rewards_last_chest_open_time", 0L);
        return lastChestOpenTime + GIFT_INTERVAL_MILLIS;
    }

    public static boolean isGiftAvailable(Context context)
    {
        return !isGiftTimerDisabled(context) && System.currentTimeMillis() >= getNextGiftTimeMillis(context);
    }
}
