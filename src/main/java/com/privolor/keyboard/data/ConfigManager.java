/*
 * Fetches the remote app configuration as a ConfigResponse. A cached copy is delivered at once
 * when one exists, and the network request then refreshes that cache. Request URLs carry the
 * sorted, comma-joined short names of installed packages whose name contains
 * THEME_WAVE_PACKAGE_PREFIX, leaving out this app and any name containing getjar. One instance is
 * created on the first call to get and reused afterwards.
 */
package com.privolor.keyboard.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.http.VolleyManager;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConfigManager {

    public static String THEME_WAVE_PACKAGE_PREFIX = "com.privolor.keyboard.theme";

    private static final String TAG = "ConfigManager";
    private static ConfigManager _instance;

    /**
     * Every fetchInstalledThemes call reuses and first clears this list, and callers receive the
     * list itself, so installedThemesString copies it before sorting.
     */
    List<String> installedShortNames = new ArrayList<>();

    private ConfigManager() {
    }

    private void doConfigRequest(final Context context, final IOnResult<ConfigResponse> onResponse) {
        VolleyManager.doStringRequest(getNewUrl(context), context, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse " + response);
                ConfigResponse configResponse = ConfigResponse.fromJsonString(response);
                // Only a response with a cdn value is cached, but the callback receives the parsed
                // response even when it is empty.
                if (!configResponse.isEmpty()) {
                    configResponse.save(context);
                }

                if (onResponse != null) {
                    onResponse.finish(configResponse);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (onResponse != null) {
                    // A failed request reports a new, empty ConfigResponse, so to the callback a
                    // failure looks the same as an empty reply.
                    onResponse.finish(new ConfigResponse());
                }
            }
        }, "getconfig.php");
    }

    private List<String> fetchInstalledThemes(Context context) {

        installedShortNames.clear();

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packageInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packageInfoList) {
            // contains matches the prefix anywhere in the package name, not only at its start.
            if (packageInfo.packageName.contains(THEME_WAVE_PACKAGE_PREFIX)) {
                String sname = getShortName(packageInfo.packageName);
                if (!sname.equals(getShortName(context.getPackageName())) && !sname.contains("getjar")) {
                    installedShortNames.add(sname);
                }
            }
        }

        return installedShortNames;
    }

    public static ConfigManager get() {

        if (_instance == null) {
            _instance = new ConfigManager();
        }

        return _instance;
    }


    /**
     * doConfigRequest uses this URL; the theme list is appended after local= as it is, and it is
     * empty when no theme is installed.
     */
    public String getNewUrl(Context context) {

        String localStr = installedThemesString(context);


        return "https://config.example/api/config" +
                "?shortname=" + ThemeUtils.getKeyboardName() +
                "&local=" + localStr;
    }

    /**
     * String.replace removes every occurrence; a name that lacks the prefix followed by a dot
     * comes back unchanged.
     */
    public String getShortName(String packageName) {

        // Example: "com.privolor.keyboard.theme.neon" becomes "neon".
        return packageName.replace(THEME_WAVE_PACKAGE_PREFIX + ".", "");
    }

    public String getUrl(Context context) {

        String localStr = installedThemesString(context);

        String localAppName = context.getPackageName();
        String localAppShortname = getShortName(localAppName);
        String url = AppSettings.getApiBaseUrl() + "getconfig.php" +
                "?app=" + localAppShortname +
                "&local=" + localStr;


        Log.d(TAG, "getUrl " + url);

        return url;
    }

    public String installedThemesString(Context context) {
        StringBuilder builder = new StringBuilder();

        List<String> list = new ArrayList<>();
        list.addAll(fetchInstalledThemes(context));

        if (list.size() == 0) {
            return "";
        }
        // Sorts with String.compareTo, which is case-sensitive; for example, installed neon and
        // aqua give aqua,neon, with no comma after the last name.
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });

        for (int i = 0; i < list.size(); i++) {
            String itemStr = list.get(i);
            builder.append(itemStr);
            if (i < list.size() - 1)
                builder.append(",");
        }

        return builder.toString();
    }


    /**
     * When the cached config is non-empty, the callback runs now and is then set to null, so the
     * request that follows only refreshes the cache; otherwise the callback waits for the network
     * result or the empty error response.
     */
    public void onAvailableRequest(final Context context, IOnResult<ConfigResponse> onResult) {

        ConfigResponse config = ConfigResponse.load(context);
        if (!config.isEmpty()) { // cached data is delivered now; the request only refreshes the cache
            if (onResult != null) {
                onResult.finish(config);
            }
            onResult = null;
        }

        doConfigRequest(context, onResult);
    }
}
