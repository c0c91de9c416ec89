/*
 * Answers a prefs request by broadcasting the saved font and sound selections, this package's name
 * and an override flag under a fixed action.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PrefReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("PrefReceiver", "onReceive requested our prefs " + context.getPackageName());
        sendPrefsBroadcast(context, false);
    }

    /**
     * An empty string is passed as the default when nothing is saved; onReceive always sends
     * override as false.
     */
    public static void sendPrefsBroadcast(Context context, boolean override) {
        Intent broadcastIntent = new Intent("com.privolor.keyboard.prefs");
        String font = FragmentCustomization.getSavedFontSelection(context, "");
        broadcastIntent.putExtra("font", font);
        String sound = FragmentCustomization.getSavedSoundSelection(context, "");
        broadcastIntent.putExtra("sound", sound);
        broadcastIntent.putExtra("packageName", context.getPackageName());
        broadcastIntent.putExtra("override", override);
        context.sendBroadcast(broadcastIntent);
    }
}
