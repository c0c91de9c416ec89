package com.privolor.keyboard.theme.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentManager;

import com.facebook.FacebookSdk;
import com.privolor.keyboard.theme.supercolor.helper.RateUsDialog;
import com.privolor.keyboard.theme.supercolor.reward.chests.RewardChestsDialog;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

public class Utility {

    private static final String TAG = "Utility";

    private Utility() {
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Facebook app links can be read only once the Facebook SDK has been initialized.
     */
    public static boolean isDeepLinkEnabled(Context context) {
        return FacebookSdk.isInitialized();
    }

    /**
     * Analytics label for a title: lower case, with runs of spaces as one underscore. A null
     * title gives "".
     */
    public static String toLabel(String title) {
        if (title == null) {
            return "";
        }
        return title.trim().toLowerCase(Locale.US).replaceAll("\\s+", "_");
    }

    /**
     * The last part of a package name, e.g. "com.privolor.livewallpaper.rain" gives "rain". A
     * short name without dots is returned as it is.
     */
    public static String toShortName(String packageName) {
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }

    /**
     * Store page of the app; the referrer, when given, is appended as the referrer parameter.
     */
    public static String buildStoreLink(String packageName, String referrer) {
        String link = Constants.PLAY_STORE_URL_PREFIX + packageName;
        if (referrer != null) {
            link += "&referrer=" + referrer;
        }
        return link;
    }

    public static int getInstalledAppsCount(Context context) {
        return context.getPackageManager().getInstalledApplications(0).size();
    }

    /**
     * Preview video of a keyboard theme on the content server.
     */
    public static String getPreviewVideoUrl(Context context, String themeName) {
        return AppSettings.getBaseUrl(context) + "videos/" + themeName + ".mp4";
    }

    /**
     * Low-RAM devices show a still image in place of the preview videos.
     */
    public static boolean isVideoSupported(Activity activity) {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        return !activityManager.isLowRamDevice();
    }

    /**
     * Opens the daily reward chests.
     */
    public static void showGiftDialog(FragmentManager fragmentManager) {
        new RewardChestsDialog().show(fragmentManager, "RewardChestsDialog");
    }

    /**
     * After the user has set something up, asks once for a rating; it is not shown again after
     * the rate dialog has been seen.
     */
    public static void showPostApplyDialog(Context context, FragmentManager fragmentManager) {
        if (ThemeSettings.isRateUsDialogSeen(context)) {
            return;
        }
        new RateUsDialog().show(fragmentManager, "RateUsDialog");
    }

    /**
     * Lets the window draw under the status and navigation bars.
     */
    public static void setLayoutNoLimits(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Hides the status and navigation bars; a swipe from the edge shows them for a moment.
     */
    public static void hideSystemUi(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Writes the text to the file, replacing its content. A failure is logged and reported.
     */
    public static void writeFile(String path, String text) {
        try (Writer writer = new FileWriter(path)) {
            writer.write(text);
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + path, e);
            FirebaseHelper.logException(e);
        }
    }
}
