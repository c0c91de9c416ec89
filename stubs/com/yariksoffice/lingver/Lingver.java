// Small replacement for the Lingver library (com.yariksoffice.lingver.Lingver), written for this app.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

/**
 * Keeps the app's chosen language in SharedPreferences and applies it: the default Locale and the
 * configuration of the app's (and the given context's) resources.
 */
public final class Lingver {

    private static final String PREFS_NAME = "lingver_prefs";
    private static final String KEY_LANGUAGE = "language";

    private static Lingver instance;

    private Locale locale;

    private Lingver() {
    }

    public static synchronized Lingver getInstance() {
        if (instance == null) {
            instance = new Lingver();
        }
        return instance;
    }

    /**
     * Called once from Application.onCreate: restores the language stored by an earlier
     * setLocale, applies it to the app, and applies the chosen language to each activity as it is
     * created.
     */
    public static Lingver init(Application application) {
        Lingver lingver = getInstance();
        String stored = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, null);
        if (stored != null) {
            lingver.locale = Locale.forLanguageTag(stored);
            Locale.setDefault(lingver.locale);
            updateResources(application.getResources(), lingver.locale);
        }
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (lingver.locale != null) {
                    updateResources(activity.getResources(), lingver.locale);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        return lingver;
    }

    /** The chosen language, or the default locale when none was chosen in this process. */
    public Locale getLocale() {
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * Stores the language (e.g. "de", "pt-BR", "pt_BR", "pt-rBR") and applies it right away.
     */
    public void setLocale(Context context, String language) {
        Locale chosen = toLocale(language);
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LANGUAGE, chosen.toLanguageTag()).apply();
        locale = chosen;

        Locale.setDefault(chosen);
        Context app = context.getApplicationContext();
        updateResources(app.getResources(), chosen);
        if (context.getResources() != app.getResources()) {
            updateResources(context.getResources(), chosen);
        }
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale toLocale(String language) {
        if (language == null || language.isEmpty()) return Locale.getDefault();
        String[] parts = language.split("[-_]");
        String lang = parts[0];
        if (parts.length < 2) return new Locale(lang);
        String region = parts[1];
        // Android resource style "pt-rBR".
        if (region.length() == 3 && (region.charAt(0) == 'r' || region.charAt(0) == 'R')) {
            region = region.substring(1);
        }
        Locale parsed = Locale.forLanguageTag(lang + "-" + region);
        return parsed.getLanguage().isEmpty() ? new Locale(lang) : parsed;
    }
}
