/*
 * Wraps Firebase Analytics to log fixed-name events for the caller screen animation, daily reward
 * chests and notifications, and visual effects. Most public methods build a Bundle of parameters
 * and pass it to sendEvent, which logs and drops any exception so that analytics failures stay out
 * of the caller's flow. Several methods share one event name and differ only in their action
 * parameter.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.utils.StringUtils;

public class FirebaseEventsHelper {

    /**
     * Obtained once in the constructor from the given context, and used by every send.
     */
    private FirebaseAnalytics firebaseAnalytics;

    public FirebaseEventsHelper(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Central logging point: any exception from logEvent is written to the log and dropped, so
     * callers need no error handling.
     */
    private void sendEvent(String eventName, Bundle bundle) {
        try {
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e) {
            Log.e("FirebaseEventsHelper", "sendEvent", e);
        }
    }

    public void sendCallerAnimationEnabled() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "enable");
        sendEvent("Caller_Screen_Animation", bundle);
    }

    public void sendCallerAnimationShown() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "show");
        sendEvent("Caller_Screen_Animation", bundle);
    }

    public void sendCallerAnimationComeBackTomorrow() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "Show_Come_Back_Tomorrow");
        sendEvent("Caller_Screen_Animation", bundle);
    }

    /**
     * Logs the count as an integer parameter. It calls logEvent directly with its own try/catch,
     * which mirrors sendEvent down to the same log label.
     */
    public void sendDailyRewardChestsPrizeCount(int count) {
        Bundle bundle = new Bundle();
        bundle.putInt("count", count);
        try {
            firebaseAnalytics.logEvent("Daily_Reward_Chests_Prize_Count", bundle);
        } catch (Exception e) {
            Log.e("FirebaseEventsHelper", "sendEvent", e);
        }
    }

    public void sendDailyRewardMultipleChests() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "Show_Daily_Reward_Dialog");
        sendEvent("Daily_Reward_Multiple_Chests", bundle);
    }

    /**
     * Same event as sendDailyRewardMultipleChests, for a dialog opened with nothing left to claim.
     */
    public void sendDailyRewardChestsAlreadyClaimed() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "Show_Already_Claimed");
        sendEvent("Daily_Reward_Multiple_Chests", bundle);
    }

    public void sendDailyRewardNotificationClick() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "click");
        sendEvent("Daily_Reward_Notification", bundle);
    }

    public void sendDailyRewardNotificationShown() {
        Bundle bundle = new Bundle();
        bundle.putString("action", "show");
        sendEvent("Daily_Reward_Notification", bundle);
    }

    /**
     * Sends nothing when both names are empty. Otherwise only non-empty values are added; for
     * example, a background with no touch effect yields a bundle holding just bg.
     */
    public void sendVfxClickApply(String vfxBg, String vfxTouch) {
        boolean hasBg = StringUtils.isNotEmpty(vfxBg);
        boolean hasTouch = StringUtils.isNotEmpty(vfxTouch);
        if (!hasBg && !hasTouch) {
            return;
        }
        Bundle bundle = new Bundle();
        if (hasBg) bundle.putString("bg", vfxBg);
        if (hasTouch) {
            bundle.putString("touch", vfxTouch);
        }
        sendEvent("Vfx_Click_Apply", bundle);
    }

    public void sendVfxClickLocked(String vfxTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("vfx_name", vfxTitle);
        sendEvent("Vfx_Click_Locked", bundle);
    }

    /**
     * The Screen parameter is always screen_effects; only shortname varies with the argument.
     */
    public void sendShowScreen(String screen){
        Bundle bundle = new Bundle();
        bundle.putString("shortname", screen);
        bundle.putString("Screen","screen_effects");
        sendEvent("Show_Screen", bundle);
    }

    public void sendVfxUnlocked(String vfxTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("vfx_name", vfxTitle);
        sendEvent("Vfx_Unlocked", bundle);
    }
}
