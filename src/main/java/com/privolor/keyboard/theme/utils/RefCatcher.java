package com.privolor.keyboard.theme.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

/**
 * Reads the Play install referrer, a URL query such as
 * "utm_source=x&utm_medium=y&keyboardapp=z", and saves the same settings a deep link carries.
 * Keys that are missing or empty leave the stored settings as they are.
 */
public class RefCatcher {

    private static final String TAG = "RefCatcher";

    public void handleReferrer(Context context, String referrer) {
        if (StringUtils.isEmpty(referrer)) {
            return;
        }
        Uri uri = new Uri.Builder().encodedQuery(referrer).build();
        Log.d(TAG, "handleReferrer utm_source=" + uri.getQueryParameter("utm_source")
                + " utm_medium=" + uri.getQueryParameter("utm_medium"));
        ThemeSettings.setKeyboardApp(context, uri.getQueryParameter("keyboardapp"));
        ThemeSettings.setFirstButton(context, uri.getQueryParameter("firstbutton"));
        ThemeSettings.setMainFeature(context, uri.getQueryParameter("mainfeature"));
    }
}
