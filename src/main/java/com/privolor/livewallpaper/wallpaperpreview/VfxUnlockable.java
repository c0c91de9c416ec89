package com.privolor.livewallpaper.wallpaperpreview;

import android.content.Context;
import android.content.SharedPreferences;

import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.HashSet;
import java.util.Set;

/**
 * Premium effects stay locked until a rewarded video unlocks them; the unlocked titles are kept in
 * the app's preferences.
 */
public class VfxUnlockable {
    private static final String PREFS_NAME = "vfx_unlockable";
    private static final String KEY_UNLOCKED = "unlocked_titles";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLocked(Context context, VfxServerEffect effect) {
        if (!effect.isPremium()) {
            return false;
        }
        return !getPrefs(context).getStringSet(KEY_UNLOCKED, new HashSet<>()).contains(effect.getTitle());
    }

    public static void unlock(Context context, String effectTitle) {
        // The stored set must not be changed in place, so a copy is written back.
        Set<String> unlocked = new HashSet<>(getPrefs(context).getStringSet(KEY_UNLOCKED, new HashSet<>()));
        unlocked.add(effectTitle);
        getPrefs(context).edit().putStringSet(KEY_UNLOCKED, unlocked).apply();
    }
}
