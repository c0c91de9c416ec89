package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences opened for use from several processes.
 */
public class MultiprocessPreferences {

    /**
     * Same file as PreferenceManager.getDefaultSharedPreferences. MODE_MULTI_PROCESS makes each
     * call reload the file when another process has changed it.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    }
}
