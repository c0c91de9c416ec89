package com.privolor.keyboard.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A cooldown stored in the default preferences under its key: the start time is saved by reset,
 * and the cooldown is expired once the duration has passed since then. A cooldown that was never
 * started counts as expired.
 */
public class TimeCooldownUtil {

    private final SharedPreferences prefs;
    private final String key;
    private final long durationMs;

    public TimeCooldownUtil(Context context, String key, long durationMs) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
        this.durationMs = durationMs;
    }

    public boolean isExpired() {
        long startTime = prefs.getLong(key, 0L);
        return System.currentTimeMillis() - startTime >= durationMs;
    }

    public void reset() {
        prefs.edit().putLong(key, System.currentTimeMillis()).apply();
    }
}
