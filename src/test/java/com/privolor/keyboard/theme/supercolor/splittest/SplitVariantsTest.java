/*
 * Checks that each split test resolves its variant from its own remote config key, and that a
 * control panel override takes precedence over the remote value. SPLITS pairs each key with a
 * supplier that resolves that split's variant at call time. Remote values are set as Remote Config
 * defaults through setDefaultsAsync, not fetched. await() pumps the main looper until each set
 * completes. After every test, the app's XML defaults are restored so the next test starts from
 * them.
 */
package com.privolor.keyboard.theme.supercolor.splittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.SplitNativeFullscreenStartAndFill;
import com.privolor.keyboard.theme.supercolor.test.ControlPanelSplit;
import com.privolor.keyboard.theme.supercolor.wavenotifications.SplitOfferDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The split tests' variant choice: the remote config value under the split's key, unless the dev override set in the
 * split control panel (ControlPanelSplit, through DevSettings) names that key with a non-empty variant.
 */
@RunWith(RobolectricTestRunner.class)
public class SplitVariantsTest {

    /** Each split's remote config key, which is also the name its override goes by, and the variant it resolves now. */
    private static final Map<String, Supplier<String>> SPLITS = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so splits are set and checked in the order listed
        // here.
        SPLITS.put("rc_split01", () -> Split01FsAd.get().variantName);
        SPLITS.put("rc_split02", () -> Split02Chests.get().variantName);
        SPLITS.put("rc_split08", () -> Split08.get().variantName);
        SPLITS.put("rc_split_home", () -> SplitHome.get().variantName);
        SPLITS.put("rc_split_wta", () -> SplitWTA.get().variantName);
        SPLITS.put("rc_split_popup_exit", () -> SplitPopupExit.get().variantName);
        SPLITS.put("rc_split_premium_app_screen", () -> SplitPremiumAppScreen.get().variantName);
        SPLITS.put("split_native_fs_start_fill", () -> SplitNativeFullscreenStartAndFill.get().variantName);
        // This split resolves through fetchVariant() rather than get() like the others.
        SPLITS.put("rc_split_offer_dialog", () -> SplitOfferDialog.fetchVariant().variantName);
    }

    /**
     * Polls every 5 ms and drains the main looper on each pass, so callbacks posted there can
     * complete the task; it fails after 10 s, with the same message for the restore as for a
     * test's own values.
     */
    private static void await(Task<?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isComplete()) {
            if (System.currentTimeMillis() > end) {
                fail("remote config defaults not set");
            }
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void setRemote(Map<String, Object> values) throws InterruptedException {
        // The test expects keys left out of the map to resolve to the control variant "v0".
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(values));
    }

    @After
    public void restoreRemoteDefaults() throws InterruptedException {
        // Restores the defaults from R.xml.remote_config_defaults, so values one test set don't
        // reach the next.
        await(FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults));
    }

    /** Each split resolves "v1" exactly when its own key holds it, and the control variant otherwise. */
    private static void assertOnlyInVariant1(String key) {
        // Checks every split, not only the named one, so a split that reads another's key fails;
        // for example, setting "rc_split02" expects "v1" from Split02Chests and "v0" from the
        // other eight.
        for (Map.Entry<String, Supplier<String>> split : SPLITS.entrySet()) {
            assertEquals(key + " set, " + split.getKey() + " read", split.getKey().equals(key) ? "v1" : "v0",
                    split.getValue().get());
        }
    }

    @Test
    public void eachSplitReadsItsOwnRemoteKey() throws InterruptedException {
        // Each call sets a one-entry map, so only one key holds "v1" on each pass.
        for (String key : SPLITS.keySet()) {
            setRemote(Collections.singletonMap(key, "v1"));
            assertOnlyInVariant1(key);
        }
    }

    private static void saveOverride(ControlPanelSplit panel, String name, String variant) {
        ((EditText) panel.findViewById(R.id.cp_split_name)).setText(name);
        ((EditText) panel.findViewById(R.id.cp_split_variant)).setText(variant);
        panel.findViewById(R.id.cp_split_save).performClick();
        // Drains the looper so the save's posted work has run before a split is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlPanelOverrideAppliesToTheSplitItNames() throws InterruptedException {
        // With an empty remote map, any "v1" must come from the override.
        setRemote(Collections.emptyMap());
        ControlPanelSplit panel = Robolectric.buildActivity(ControlPanelSplit.class).setup().get();
        // Each save names a new key, and the assertion expects only that key in "v1", so the
        // earlier override no longer applies.
        for (String key : SPLITS.keySet()) {
            saveOverride(panel, key, "v1");
            assertOnlyInVariant1(key);
        }
    }

    @Test
    public void overrideWinsOverRemoteUntilItsVariantIsCleared() throws InterruptedException {
        setRemote(Collections.singletonMap("rc_split02", "v1"));
        ControlPanelSplit panel = Robolectric.buildActivity(ControlPanelSplit.class).setup().get();
        // Remote says "v1" for rc_split02, but the saved "v0" override makes the split disabled.
        saveOverride(panel, "rc_split02", "v0");
        assertFalse(Split02Chests.get().enabled);
        // Clearing the override leaves the remote "v1" in force, so the split is enabled again.
        panel.findViewById(R.id.cp_split_clear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Split02Chests.get().enabled);
    }
}
