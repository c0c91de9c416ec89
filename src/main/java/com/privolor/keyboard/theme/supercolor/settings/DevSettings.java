package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Developer override of a split test: the split's remote config key and the variant to use in its
 * place. Edited in the split control panel and read by the Split classes through WaveApp.
 */
public class DevSettings {

    public static String getSplitName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_pref_dev_split_name", "");
    }

    public static void setSplitName(Context context, String splitName) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_pref_dev_split_name", splitName).apply();
    }

    public static String getSplitVariant(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("key_pref_dev_split_variant", "");
    }

    public static void setSplitVariant(Context context, String splitVariant) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_pref_dev_split_variant", splitVariant).apply();
    }
}
