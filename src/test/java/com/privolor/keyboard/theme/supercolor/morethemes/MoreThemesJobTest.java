/*
 * Walks a user from the home screen into the keyboard themes list and the premium app sheet,
 * checking the intents the app hands out. An https ACTION_VIEW activity is registered first so
 * store links resolve to an activity. The home screen is reached through
 * KeyboardThemeJobsTest.home. The steps then run in a fixed order: read the list's order, tap its
 * last card, go back home, open the premium sheet, check its ad, and tap its button. Handed-out
 * intents are counted from a baseline taken before the first tap, so intents from the first run
 * don't count.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.customization.KeyboardThemeJobsTest;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J07: the keyboard themes list and the premium app sheet, from the home screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class MoreThemesJobTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Starts the shared local server once for the class, before any test, in the same way
     * KeyboardThemeJobsTest does.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void themesListOpensStorePagesAndThePremiumSheetOpensThePremiumApp() throws Exception {
        // Android's part: a store app that opens https store pages.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The filter needs CATEGORY_DEFAULT and the https scheme to match an https ACTION_VIEW
        // intent, so store links resolve to this activity.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        pm.addActivityIfNotPresent(store);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(store, view);

        // Reuses KeyboardThemeJobsTest's first-run walk to reach the home screen.
        AppRunner.Screens screens = KeyboardThemeJobsTest.home(app);
        screens.top().findViewById(R.id.set_keyboard_theme).performClick();
        assertTrue(screens.runUntil(top -> top instanceof MoreThemesActivity, 20_000));
        RecyclerView list = screens.top().findViewById(R.id.rvRecommended);
        // The list fills after the activity opens, so the wait covers both the adapter being
        // attached and it having rows.
        assertTrue(screens.runUntil(top -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10_000));
        // The paired keyboard first, once, then the server's keyboards.
        List<String> shown = new ArrayList<>();
        // Uses the same marking as MoreThemesContentTest's names(): ad rows skipped, and the
        // paired entry prefixed with "*".
        for (Object item : ((RecThemesAdapter) list.getAdapter()).themes) {
            if (!((ThemeAttrib) item).isAd) {
                shown.add((((ThemeAttrib) item).isPaired ? "*" : "") + ((ThemeAttrib) item).shortname);
            }
        }
        // Expected order: the paired ghostglow first and once, then the three keyboards the server
        // returns.
        assertEquals(Arrays.asList("*ghostglow", "lavakeys", "icekeys", "forestkeys"), shown);

        // A keyboard that is not paired opens its store page.
        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        // The pause lets the last row be laid out, because findViewHolderForAdapterPosition
        // returns null for a row with no view.
        AppRunner.runUntil(() -> false, 300);
        int before = screens.handedOut.size(); // the first run handed out the overlay settings
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.imageViewCard).performClick();
        // Exactly one new intent must follow the tap, compared against the baseline.
        assertTrue(screens.runUntil(top -> screens.handedOut.size() == before + 1, 10_000));
        // Only a prefix is compared, because the URL carries more query parameters after the "&".
        assertTrue(screens.handedOut.get(before).getDataString(),
                screens.handedOut.get(before).getDataString().startsWith("https://play.google.com/store/apps/details?id=com.privolor.keyboard.theme.forestkeys&"));

        // Back home, the premium app button opens its sheet, whose button opens the premium app's store page.
        screens.top().onBackPressed();
        assertTrue(screens.runUntil(top -> top instanceof Main, 20_000));
        AppRunner.runUntil(() -> false, 2000); // the home screen takes no second tap within 2 s
        assertTrue(screens.top().findViewById(R.id.best_theme_parent).isShown());
        screens.top().findViewById(R.id.best_theme_parent).performClick();
        // The sheet fragment can be added before its dialog exists, so both are awaited before the
        // dialog is used.
        assertTrue(screens.runUntil(top -> sheet(top) != null && sheet(top).getDialog() != null, 10_000));
        DialogFragment sheet = sheet(screens.top());
        ViewGroup ad = sheet.getDialog().findViewById(R.id.wallpaper_detail_native_small);
        // The sheet's native ad fills in later, so the contrast check waits until the container
        // has a child.
        assertTrue(screens.runUntil(top -> ad.getChildCount() > 0, 20_000));
        KeyboardThemeJobsTest.assertCtaReads(ad);
        sheet.getDialog().findViewById(R.id.wallpaper_detail_download).performClick();
        // before + 2 counts the forestkeys store link and then the premium app's store link.
        assertTrue(screens.runUntil(top -> screens.handedOut.size() == before + 2, 10_000));
        assertTrue(screens.handedOut.get(before + 1).getDataString(),
                screens.handedOut.get(before + 1).getDataString().startsWith("https://play.google.com/store/apps/details?id=com.privolor.livewallpaper&"));
    }

    /**
     * Finds the premium sheet by its fragment tag, giving null while it is not added; the cast
     * requires a FragmentActivity.
     */
    private static DialogFragment sheet(android.app.Activity activity) {
        return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("PremiumAppDetailBSD");
    }
}
