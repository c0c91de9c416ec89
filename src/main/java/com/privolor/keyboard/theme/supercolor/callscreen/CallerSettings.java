/*
 * Stores the call-screen settings as static accessors, each bound to one fixed key in the default
 * SharedPreferences. PhoneCallService runs in the app's process, so the service and the screens
 * read the same values. The caller feature flag records that the user turned the feature on; the
 * call-screen flag decides whether the ringing animation is shown; the after-call flag decides
 * whether CallEndDialog opens when a call ends.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.preference.PreferenceManager;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.PairedCallScreen;
import com.privolor.keyboard.theme.utils.StringUtils;

public class CallerSettings {

    public static boolean isCallerEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_caller_enabled", false);
    }

    public static void setCallerEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_caller_enabled", enabled).apply();
    }

    /**
     * Off until the user applies a call screen or turns it on in the settings.
     */
    public static boolean isCallScreenEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_call_screen_enabled", false);
    }

    public static void setCallScreenEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_call_screen_enabled", enabled).apply();
    }

    /**
     * Runs after the call screen has been switched on: the phone listener starts, or reloads the
     * selected theme if it already runs.
     */
    public static void onCallScreenEnabled(Context context) {
        PhoneCallService.startPhoneListener(context);
    }

    /**
     * On until the user switches it off, so the after-call screen shows from the first call.
     */
    public static boolean isAfterCallEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_after_call_enabled", true);
    }

    public static void setAfterCallEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_after_call_enabled", enabled).apply();
    }

    /**
     * The short name of the selected call screen; it names the folder its frames are read from.
     * Empty until one is chosen.
     */
    public static String getCallScreenShortname(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_call_screen_shortname", "");
    }

    public static void setCallScreenShortname(Context context, String shortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_call_screen_shortname", shortname).apply();
    }

    /**
     * Selects and switches on the call screen paired with this app in the stored config, then
     * starts the phone listener. A call screen the user has already selected is kept.
     */
    public static void enablePairedCallScreen(Context context) {
        if (StringUtils.isNotEmpty(getCallScreenShortname(context))) {
            return;
        }
        PairedCallScreen pairedCallScreen = ConfigResponse.load(context).getPairedCallscreen();
        if (pairedCallScreen == null || StringUtils.isEmpty(pairedCallScreen.getShortname())) {
            return;
        }
        setCallScreenShortname(context, pairedCallScreen.getShortname());
        setCallScreenEnabled(context, true);
        PhoneCallService.startPhoneListener(context);
    }

    public static void setCallerActivated(Context context, boolean activated) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_caller_activated", activated).apply();
    }

    /**
     * True once the user dismissed the call-screen promo; the promo then no longer starts the call
     * service.
     */
    public static boolean isCallerPromoDismissed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_caller_promo_dismissed", false);
    }

    public static void setCallerPromoDismissed(Context context, boolean dismissed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_caller_promo_dismissed", dismissed).apply();
    }

    /**
     * Written by PhoneCallService when a call ends; empty when the number was not known.
     */
    public static String getLastCallNumber(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_last_call_number", "");
    }

    public static void saveLastCallNumber(Context context, String phoneNumber) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_last_call_number", phoneNumber).apply();
    }

    /**
     * True until the overlay permission has been asked for once at start.
     */
    public static boolean shouldAskOverlayPermission(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_ask_overlay_permission", true);
    }

    public static void setAskOverlayPermission(Context context, boolean ask) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_ask_overlay_permission", ask).apply();
    }
}
