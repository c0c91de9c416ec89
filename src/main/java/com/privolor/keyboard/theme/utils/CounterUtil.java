package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * A counter kept in the default preferences under its key; it starts at 0.
 */
public class CounterUtil {

    private final SharedPreferences prefs;
    private final String key;

    public CounterUtil(Context context, String key) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.key = key;
    }

    public int getCount() {
        return prefs.getInt(key, 0);
    }

    public void increment() {
        prefs.edit().putInt(key, getCount() + 1).apply();
    }
}
