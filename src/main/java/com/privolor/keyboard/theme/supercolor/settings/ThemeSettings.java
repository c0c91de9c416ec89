/*
 * Stores the app's persistent state as static accessors, each bound to one fixed key: counters,
 * one-way flags, strings and JSON-encoded reward data. Most keys live in the default
 * SharedPreferences, while the unity wallpaper shortname, the current reward and the reward list
 * are read through MultiprocessPreferences. Counters are changed with read, add one, write, and
 * the new value is returned. The paired live wallpaper lookups fall back from a string resource to
 * the loaded ConfigResponse. refreshRewardItemStates computes reward availability in memory, and a
 * caller keeps the result by passing the list to setRewardItems.
 */
package com.privolor.keyboard.theme.supercolor.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdConfigHelper;
import com.privolor.keyboard.theme.supercolor.callscreen.MultiprocessPreferences;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.reward.RewardSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ThemeSettings {

    public static int getInstallCountJobTotalRuns(Context context) {
        // The value is 0 until something is first written.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_install_count_job_total_runs", 0);
    }

    public static void setInstallCountJobTotalRuns(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // apply updates the in-memory value at once and writes it to disk in the background.
        prefs.edit().putInt("key_pref_install_count_job_total_runs", total).apply();
    }

    /**
     * Despite the name, nothing in this class resets this count; it changes only through the
     * setter and incrementInterstImpressions.
     */
    public static int getInterstImpressionsThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_interst_impressions_this_session", 0);
    }

    public static void setInterstImpressionsThisSession(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_interst_impressions_this_session", total).apply();
    }

    public static int incrementInterstImpressions(Context context) {
        // Reads the stored count, adds one, stores it and returns the new value, so the first call
        // on a fresh install returns 1.
        int curr = getInterstImpressionsThisSession(context) + 1;
        setInterstImpressionsThisSession(context, curr);
        return curr;
    }

    public static int getInterstitialAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_interstitial_ads_clicks_this_session", 0);
    }

    public static void setInterstitialAdsClicksThisSession(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_interstitial_ads_clicks_this_session", total).apply();
    }

    public static int incrementInterstitialAdsClicks(Context context) {
        // Same read, add one, write pattern, returning the updated interstitial click count.
        int curr = getInterstitialAdsClicksThisSession(context) + 1;
        setInterstitialAdsClicksThisSession(context, curr);
        return curr;
    }

    public static int getNativeAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_native_ads_clicks_this_session", 0);
    }

    public static void setNativeAdsClicksThisSession(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_native_ads_clicks_this_session", total).apply();
    }

    public static int incrementNativeAdsClicks(Context context) {
        // This key is separate from key_pref_native_ad_click_count below, so the two native click
        // counters move independently.
        int curr = getNativeAdsClicksThisSession(context) + 1;
        setNativeAdsClicksThisSession(context, curr);
        return curr;
    }

    public static int getNativeAdClickCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_native_ad_click_count", 0);
    }

    /**
     * The setter is private, so outside this class the count can only grow through
     * incrementNativeAdClickCount.
     */
    private static void setNativeAdClickCount(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_native_ad_click_count", total).apply();
    }

    public static int incrementNativeAdClickCount(Context context) {
        int curr = getNativeAdClickCount(context) + 1;
        setNativeAdClickCount(context, curr);
        return curr;
    }

    public static int getInterstitialClickCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_interstitial_click_count", 0);
    }

    /**
     * Private like the native counterpart, so this count only rises one at a time through
     * incrementInterstitialClickCount.
     */
    private static void setInterstitialClickCount(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_interstitial_click_count", total).apply();
    }

    public static int incrementInterstitialClickCount(Context context) {
        int curr = getInterstitialClickCount(context) + 1;
        setInterstitialClickCount(context, curr);
        return curr;
    }

    public static boolean isAdClicksOverLimit(Context context) {
        // Only the combined ads_clicks counter is compared, not the per-type ones. For example,
        // with a maximum of 3 and a stored count of 3 the result is true, because the test is >=.
        return getAdsClicksThisSession(context) >= AdConfigHelper.getMaxAdClicksPerSession();
    }

    public static int getAdsClicksThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_ads_clicks_this_session", 0);
    }

    public static void setAdsClicksThisSession(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_ads_clicks_this_session", total).apply();
    }

    public static int incrementAdsClicks(Context context) {
        // Increments the combined click counter that isAdClicksOverLimit compares against the
        // configured maximum.
        int curr = getAdsClicksThisSession(context) + 1;
        setAdsClicksThisSession(context, curr);
        return curr;
    }

    public static int getAdsImpressionsThisSession(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_ads_impressions_this_session", 0);
    }

    public static void setAdsImpressionsThisSession(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_ads_impressions_this_session", total).apply();
    }

    public static int incrementAdsImpressions(Context context) {
        // Returns the impression count after the increment.
        int curr = getAdsImpressionsThisSession(context) + 1;
        setAdsImpressionsThisSession(context, curr);
        return curr;
    }

    public static int incrementTestDeeplinkCount(Context context) {
        int curr = PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_test_deeplink_count", 0) + 1;
        // Unlike the other counters, this one is written with commit, which blocks until the value
        // is on disk.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("key_pref_test_deeplink_count", curr).commit();
        return curr;
    }

    public static String getKeyboardApp(Context context) {
        // Returns an empty string when no keyboard app has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("keyboardapp", "");
    }

    public static void setKeyboardApp(Context context, String keyboardApp) {
        // A null or empty value is ignored, so this setter cannot clear a stored keyboard app.
        if (keyboardApp == null || "".equals(keyboardApp)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("keyboardapp", keyboardApp).apply();
    }

    public static int getPrevInstallCount(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("key_pref_prev_install_count", 0);
    }

    public static void setPrevInstallCount(Context context, int total) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("key_pref_prev_install_count", total).apply();
    }

    public static void saveInitialInstalledAppsCount(Context context) {
        try {
            // The count is recorded only once: after a nonzero value is stored, later calls return
            // here without querying the device.
            if (getPrevInstallCount(context) != 0) return;
            int total = Utility.getInstalledAppsCount(context);
            // A result of 0 is not stored, so the next call tries the count again.
            if (total > 0) setPrevInstallCount(context, total);
        } catch (Exception e) {
            // Failures are logged and swallowed, and the stored count stays as it was.
            Log.e("ThemeSettings", "saveFirstTimeTotalInstalledApps", e);
        }
    }

    public static String getColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "nocolor" when no color has been stored yet.
        return prefs.getString("color", "nocolor");
    }

    public static void setColor(Context context, String color) {
        // An empty color is ignored; otherwise the value is written synchronously with commit.
        if (StringUtils.isEmpty(color)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("color", color).commit();
    }

    public static String getMainFeature(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("mainfeature", "");
    }

    public static boolean isMainFeatureLw(Context context) {
        // Only the exact stored value "lw" counts, and the empty default gives false.
        return "lw".equals(getMainFeature(context));
    }

    public static void setMainFeature(Context context, String mainFeature) {
        // An empty value is ignored, so an existing main feature cannot be cleared through this
        // setter.
        if (StringUtils.isEmpty(mainFeature)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("mainfeature", mainFeature).apply();
    }

    public static String getFirstButton(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("firstbutton", "");
    }

    public static void setFirstButton(Context context, String firstButton) {
        // An empty value is ignored, so the first existing button setting cannot be cleared this
        // way.
        if (StringUtils.isEmpty(firstButton)) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("firstbutton", firstButton).apply();
    }

    public static String getPairedLwShortname(Context context) {
        String pairedLWShortName = context.getString(R.string.pairedlw);
        // The string resource wins unless it is empty or "none"; only then is the loaded config
        // consulted.
        if (StringUtils.isEmpty(pairedLWShortName) || "none".equals(pairedLWShortName)) {
            ConfigResponse cr = ConfigResponse.load(context);
            // If the config has no usable shortname, the resource value is returned as it was,
            // which may be empty or "none". With the resource "none" and a config shortname "abc",
            // the result is "abc".
            if (cr != null && cr.pairedLW != null && StringUtils.isNotEmpty(cr.pairedLW.shortname)) {
                pairedLWShortName = cr.pairedLW.shortname;
            }
        }
        return pairedLWShortName;
    }

    public static AppAttrib getPairedLW(Context context) {
        ConfigResponse cr = ConfigResponse.load(context);
        // Unlike getPairedLwShortname, this ignores the string resource and returns the config
        // entry only when it has a non-empty shortname; otherwise it returns AppAttrib.EMPTY.
        if (cr != null && cr.pairedLW != null && StringUtils.isNotEmpty(cr.pairedLW.shortname)) {
            return cr.pairedLW;
        }
        return AppAttrib.EMPTY;
    }

    public static String getBestAppText(Context context) {
        return context.getString(R.string.best_app_text);
    }

    public static boolean hasPairedLwResources(Context context) {
        String pairedLWShortname = getPairedLwShortname(context);
        // The package name is the fixed prefix plus the shortname: a shortname "abc" gives
        // "com.privolor.livewallpaper.abc".
        String pkgName = "com.privolor.livewallpaper." + pairedLWShortname;
        // An empty shortname means no paired wallpaper, so no disk check is made.
        if (StringUtils.isEmpty(pairedLWShortname)) return false;
        return AppDiskManager.appResourcesExist(context, pkgName, pairedLWShortname);
    }

    public static boolean isMainScreenSeen(Context context) {
        // Defaults to false until setMainScreenSeen stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_main_screen_seen", false);
    }

    public static void setMainScreenSeen(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_main_screen_seen", val).apply();
    }

    public static boolean isRewardsScreenEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_rewards_screen_enabled", false);
    }

    public static void enableRewardsScreen(Context context) {
        // One way: nothing in this class sets this flag back to false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_rewards_screen_enabled", true).apply();
    }

    public static boolean isDailyRewardsSeen(Context context) {
        // False until setDailyRewardsSeen stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_daily_rewards_seen", false);
    }

    public static void setDailyRewardsSeen(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_daily_rewards_seen", val).apply();
    }

    public static boolean isUserDownloadedLw(Context context) {
        // False until setUserDownloadedLw stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_user_downloaded_lw", false);
    }

    public static void setUserDownloadedLw(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_user_downloaded_lw", val).apply();
    }

    public static String getCurrVisibleScreen(Context context) {
        // Returns an empty string until a screen has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_curr_visible_screen", "");
    }

    public static void setCurrVisibleScreen(Context context, String currVisibleScreen) {
        // Unlike the string setters above, this stores null or empty values without checking.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_curr_visible_screen", currVisibleScreen).apply();
    }

    public static String getCurrVisibleCarouselShortname(Context context) {
        // Returns an empty string when no carousel item has been recorded.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_curr_visible_carousel_shortname", "");
    }

    public static void setCurrVisibleCarouselShortname(Context context, String currVisibleCarouselShortname) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_key_curr_visible_carousel_shortname", currVisibleCarouselShortname).apply();
    }

    public static void setClickGetKeyboard(Context context) {
        // Like the other setClick methods below, this only ever writes true, and this class offers
        // no way to clear the flag.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_get_keyboard", true).apply();
    }

    public static boolean isClickGetKeyboard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_get_keyboard", false);

    }

    public static void setClickSetKeyboard(Context context) {
        // Written only as true; the matching getter returns false until the first call.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_keyboard", true).apply();
    }

    public static boolean isClickSetKeyboard(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_keyboard", false);

    }

    public static void setClickApplyWallpaper(Context context) {
        // A one-way true flag; isClickApplyWallpaper returns false until this is called.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_apply_wallpaper", true).apply();
    }

    public static boolean isClickApplyWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_apply_wallpaper", false);
    }

    public static void setClickSetWallpaper(Context context) {
        // Only writes true, so the flag stays set once recorded.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_set_wallpaper", true).apply();
    }

    public static boolean isClickSetWallpaper(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_set_wallpaper", false);
    }

    public static boolean isClickPopupExitApplyLw(Context context) {
        // False until setClickPopupExitApplyLw has run.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_click_popup_exit_apply_lw", false);
    }

    public static void setClickPopupExitApplyLw(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_click_popup_exit_apply_lw", true).apply();
    }

    public static void setInstallReferrerRead(Context context) {
        // One way: after this call isInstallReferrerRead returns true until the app data is
        // cleared.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_install_referrer_read", true).apply();
    }

    public static boolean isInstallReferrerRead(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_install_referrer_read", false);
    }

    public static void setRateUsDialogSeen(Context context, boolean val) {
        // Unlike the one-way flags, this setter takes a value, so the seen state can be reset to
        // false.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_rate_us_dialog_seen", val).apply();
    }

    public static boolean isRateUsDialogSeen(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_rate_us_dialog_seen", false);
    }

    public static boolean isVfxTouchHintComplete(Context context) {
        // False until setVfxTouchHintComplete stores true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_vfx_touch_hint_complete", false);
    }

    public static void setVfxTouchHintComplete(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_vfx_touch_hint_complete", val).apply();
    }

    public static void setNotifRemindWallpaperShown(Context context) {
        // Only ever writes true; this class has no way to clear it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("key_pref_notif_remind_wallpaper_shown", true).apply();
    }

    public static boolean isNotifRemindWallpaperShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("key_pref_notif_remind_wallpaper_shown", false);
    }

    public static boolean isNotifPhoneStateRationaleShown(Context context) {
        // False until setNotifPhoneStateRationaleShown stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_show_notifications_phone_state_rationale", false);
    }

    public static void setNotifPhoneStateRationaleShown(Context context, boolean notifPhoneStateRationaleShown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_show_notifications_phone_state_rationale", notifPhoneStateRationaleShown).apply();
    }

    public static boolean isNotifPermissionRationaleShown(Context context) {
        // False until setNotifPermissionRationaleShown stores a value.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_key_show_notifications_permission_rationale", false);
    }

    public static void setNotifPermissionRationaleShown(Context context, boolean notifPermissionRationaleShown) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_key_show_notifications_permission_rationale", notifPermissionRationaleShown).apply();
    }

    public static String getUnityWallpaperShortname(Context context) {
        // Read through MultiprocessPreferences rather than the default preferences, and this class
        // has no setter for it.
        return MultiprocessPreferences.getDefaultSharedPreferences(context).getString("pref_key_unity_wallpaper_shortname", "");
    }

    public static AppAttrib getCurrentReward(Context context) {
        // The default "{}" is parsed into an object with default field values, so with nothing
        // stored the result is a freshly built object, not AppAttrib.EMPTY.
        String currentRewardStr = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_current_reward", "{}");
        Gson gson = new Gson();
        AppAttrib cr = AppAttrib.EMPTY;
        try {
            // AppAttrib.EMPTY is returned only when parsing throws; the error is logged and not
            // rethrown.
            cr = gson.fromJson(currentRewardStr, AppAttrib.class);
        } catch (Exception e) {
            Log.e("ThemeSettings", "readCurrentReward", e);
        }
        return cr;
    }

    public static void setCurrentReward(Context context, AppAttrib currentReward) {
        Gson gson = new Gson();
        // The whole object is stored as one JSON string under the key that getCurrentReward reads
        // back.
        String currentRewardStr = gson.toJson(currentReward);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_current_reward", currentRewardStr).apply();
    }

    public static List getRewardItems(Context context) {
        // The default "[]" parses to an empty list, so a missing key gives an empty list rather
        // than an error.
        String rewardItemsStr = MultiprocessPreferences.getDefaultSharedPreferences(context).getString("key_pref_reward_items", "[]");
        try {
            Gson gson = new Gson();
            // The TypeToken carries the generic element type, so each element is built as a
            // RewardItem and not as a plain map.
            java.lang.reflect.Type listType = new TypeToken<ArrayList<RewardItem>>() {
            }.getType();
            return gson.fromJson(rewardItemsStr, listType);
        } catch (Exception e) {
            // On malformed JSON the exception and the raw stored string are reported, and an empty
            // list is returned in place of the stored data.
            FirebaseHelper.logException(e);
            FirebaseHelper.logKeyValue("readRewardItems", rewardItemsStr);
            return new ArrayList<>();
        }
    }

    public static void setRewardItems(Context context, List rewardItems) {
        Gson gson = new Gson();
        // The whole list is serialized to one JSON string, replacing any list stored earlier.
        String rewardItemsStr = gson.toJson(rewardItems);
        MultiprocessPreferences.getDefaultSharedPreferences(context).edit().putString("key_pref_reward_items", rewardItemsStr).apply();
    }

    // Fills in each reward's available-from time and availability flag, chaining every item to the one before it
    public static List refreshRewardItemStates(Context context, List rewardItems) {
        // One timestamp is captured so that every item in the pass is compared against the same
        // moment.
        long nowTime = System.currentTimeMillis();
        // The first reward becomes due 20 minutes after the stored rewards start time, and each
        // later one 24 hours (86,400,000 ms) after the claimTime of the item before it.
        long firstRewardTime = RewardSettings.getStartTime(context) + TimeUnit.MINUTES.toMillis(20);
        long rewardIntervalTime = TimeUnit.HOURS.toMillis(24);
        if (rewardItems.size() > 0) {
            RewardItem firstReward = (RewardItem) rewardItems.get(0);
            // unlockTime is filled only while it is 0, so a value computed on an earlier pass and
            // saved back is kept.
            if (firstReward.unlockTime == 0) firstReward.unlockTime = firstRewardTime;
            // The non-short-circuit OR makes unlocked true when the due time has been reached (>=)
            // or when viewed is set.
            firstReward.unlocked = nowTime >= firstRewardTime | firstReward.viewed;
        }
        if (rewardItems.size() > 1) {
            // Each item reads only the claimTime and claimed fields of the item before it, and this
            // method never writes those fields, so the pass order feeds nothing forward.
            for (int i = 1; i < rewardItems.size(); i++) {
                RewardItem prevReward = (RewardItem) rewardItems.get(i - 1);
                RewardItem currReward = (RewardItem) rewardItems.get(i);
                // For example, if the previous item's claimTime is T and this item's unlockTime is
                // unset, it becomes T + 86,400,000; a previous claimTime of 0 or less leaves it unset.
                if (prevReward.claimTime > 0 && currReward.unlockTime <= 0) currReward.unlockTime = prevReward.claimTime + rewardIntervalTime;
                if (currReward.unlockTime > 0) {
                    // The test here is strict (>), while the first item uses >=.
                    boolean currTimeIsPast = nowTime > currReward.unlockTime;
                    // An item is available only when its time has passed and the previous item is
                    // claimed; when unlockTime is still 0 or less, unlocked keeps its old value.
                    currReward.unlocked = currTimeIsPast & prevReward.claimed;
                }
                if (currReward.viewed) {
                    // A set viewed overrides the timing checks: unlocked becomes true, and an unset
                    // unlockTime takes a fresh current time, which may differ slightly from nowTime.
                    currReward.unlocked = true;
                    if (currReward.unlockTime <= 0) currReward.unlockTime = System.currentTimeMillis();
                }
            }
        }
        // The items are changed in place and the same list is returned, so the changes persist
        // only if the caller passes it to setRewardItems.
        return rewardItems;
    }
}
