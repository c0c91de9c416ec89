package com.privolor.keyboard.theme.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Consent, tracking and location state kept in the default preferences. GDPR applies when the
 * resolved location is in Europe or in one of the countries under the GDPR (EEA, United Kingdom,
 * Switzerland). Consent is not required only once the location is known and outside those.
 */
public class GDPRHelper {

    private static final String TAG = "GDPRHelper";

    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "IS", "LI", "NO", "GB", "CH"));

    private static final String EUROPE = "EU";

    /**
     * All state lives in preferences and every member is static.
     */
    public GDPRHelper(Context context) {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Recorded when the consent service reports consent obtained or not required, so the consent
     * can be reset later.
     */
    public static void setConsentObtained(Context context, boolean obtained) {
        prefs(context).edit().putBoolean("gdpr_consent_obtained", obtained).apply();
    }

    public static boolean isConsentResetAvailable(Context context) {
        return prefs(context).getBoolean("gdpr_consent_obtained", false);
    }

    /**
     * Shows the consent form again, so the user can change the choices made earlier.
     */
    public static void resetConsent(Activity activity) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
            if (formError != null) {
                Log.w(TAG, "resetConsent " + formError.getErrorCode() + ": " + formError.getMessage());
            }
        });
    }

    public static void setPrivacyOptionsRequired(Context context, boolean required) {
        prefs(context).edit().putBoolean("gdpr_privacy_options_required", required).apply();
    }

    public static boolean isPrivacyOptionsRequired(Context context) {
        return prefs(context).getBoolean("gdpr_privacy_options_required", false);
    }

    public static boolean isAnalyticsInitialized(Context context) {
        return prefs(context).getBoolean("gdpr_analytics_initialized", false);
    }

    public static void setAnalyticsInitialized(Context context) {
        prefs(context).edit().putBoolean("gdpr_analytics_initialized", true).apply();
    }

    public static boolean isGeoLocationKnown(Context context) {
        return prefs(context).getBoolean("gdpr_geolocation_resolved", false);
    }

    public static void setGeoLocationResolved(Context context, boolean resolved) {
        prefs(context).edit().putBoolean("gdpr_geolocation_resolved", resolved).apply();
    }

    public static void setContinentCode(Context context, String continentCode) {
        prefs(context).edit().putString("gdpr_continent_code", continentCode).apply();
    }

    public static void setCountryCode(Context context, String countryCode) {
        prefs(context).edit().putString("gdpr_country_code", countryCode).apply();
    }

    /**
     * Two-letter country code of the resolved location, or "" while it is unknown.
     */
    public static String getCountryCode(Context context) {
        String countryCode = prefs(context).getString("gdpr_country_code", "");
        return countryCode == null ? "" : countryCode;
    }

    private static String getContinentCode(Context context) {
        String continentCode = prefs(context).getString("gdpr_continent_code", "");
        return continentCode == null ? "" : continentCode;
    }

    public static boolean isGdprApplicable(Context context) {
        return EUROPE.equalsIgnoreCase(getContinentCode(context))
                || GDPR_COUNTRIES.contains(getCountryCode(context).toUpperCase());
    }

    public static boolean isConsentNotRequired(Context context) {
        return isGeoLocationKnown(context) && !isGdprApplicable(context);
    }

    /**
     * Tracking is on until the user stops it on the My data screen.
     */
    public static boolean isTrackingEnabled(Context context) {
        return prefs(context).getBoolean("gdpr_tracking_enabled", true);
    }

    public static void enableTracking(Context context) {
        setTrackingEnabled(context, true);
    }

    public static void disableTracking(Context context) {
        setTrackingEnabled(context, false);
    }

    private static void setTrackingEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("gdpr_tracking_enabled", enabled).apply();
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    /**
     * Clears the analytics data collected on this device and the crash reports not sent yet.
     */
    public static void deleteData(Context context) {
        FirebaseAnalytics.getInstance(context).resetAnalyticsData();
        FirebaseCrashlytics.getInstance().deleteUnsentReports();
    }
}
