package com.privolor.keyboard.theme.supercolor;

import android.app.Application;
import android.content.Context;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.privolor.keyboard.theme.supercolor.helper.stats.StatisticsWorker;
import com.privolor.keyboard.theme.supercolor.settings.DevSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.yariksoffice.lingver.Lingver;

/**
 * The application: holds the app context for code without one (HTTP headers), serves the
 * developer split override, and sets up what the screens rely on: dynamic feature modules, the
 * chosen language and the install-count statistics job.
 */
public class WaveApp extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Name of the split test overridden from the control panel, or "".
     */
    public static String getDevSplitName() {
        return DevSettings.getSplitName(appContext);
    }

    /**
     * Variant forced for that split test, or "".
     */
    public static String getDevSplitVariant() {
        return DevSettings.getSplitVariant(appContext);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Activities install the downloaded modules with SplitCompat.installActivity, which needs
        // this.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Lingver.init(this);
        // The first count is kept once; the job compares later counts with it.
        ThemeSettings.saveInitialInstalledAppsCount(this);
        StatisticsWorker.scheduleInstallCountJob(this);
    }
}
