/*
 * Takes the first run with the language at list position 1 and checks the home screen's Spanish
 * label. From the drawer it opens Help and About. Help's WebView must have loaded the config's
 * help URL, and that URL must answer with HTML. About must show the Spanish version text. Last, it
 * registers a store activity for market links and checks that the rate dialog's positive button
 * hands out the market link for the keyboard package.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.about.AboutActivity;
import com.privolor.keyboard.theme.supercolor.help.HelpActivity;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

/** J21: the language picked on the first run, the help page, About's version and the rate dialog's store link. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutLanguageRateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void spanishPickedHelpPageLoadsAboutShowsVersionRateOpensTheStore() throws Exception {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, FirstRun.launcher());
        // Position 1 in the language list; the Spanish text asserted next shows which language it
        // is.
        Main main = FirstRun.toHome(screens, 1);
        assertEquals("Mejores fondos animados", ((TextView) main.findViewById(R.id.set_best_live_wallpaper)).getText().toString());

        openFromDrawer(screens, main, R.id.drawer_help);
        assertTrue(screens.runUntil(top -> top instanceof HelpActivity, 10_000));
        WebView help = screens.top().findViewById(R.id.wv_help);
        String url = ConfigResponse.load(main).helpUrl;
        // The WebView only records the URL it was asked to load, so the page itself is fetched
        // over HTTP below.
        assertEquals(url, shadowOf(help).getLastLoadedUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // Status 200 and the HTML content type come from the server replacement serving the help
        // URL.
        assertEquals(200, page.getResponseCode());
        assertEquals("text/html; charset=utf-8", page.getContentType());
        FirstRun.backHome(screens);

        openFromDrawer(screens, main, R.id.drawer_about);
        assertTrue(screens.runUntil(top -> top instanceof AboutActivity, 10_000));
        assertEquals("Versión 1.0", ((TextView) screens.top().findViewById(R.id.about_version)).getText().toString());
        FirstRun.backHome(screens);

        // The device's store app takes market links.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        // Without an activity that takes market-scheme VIEW intents, the rate link would not
        // resolve to any screen.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, market);
        // The count before the click is the index of the first intent handed out afterwards.
        int handedOut = screens.handedOut.size();
        main.findViewById(R.id.rate_theme).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits up to 5 s for the click to hand out at least one new intent.
        assertTrue(screens.runUntil(top -> screens.handedOut.size() > handedOut, 5_000));
        assertEquals("market://details?id=" + ThemeUtils.getKeyboardPackageName(), screens.handedOut.get(handedOut).getDataString());
    }

    /**
     * Opens the drawer sheet, waits for its "DrawerBSD" fragment, then clicks the entry inside
     * that fragment's view.
     */
    private static void openFromDrawer(AppRunner.Screens screens, Main main, int entry) {
        main.findViewById(R.id.ic_drawer_menu).performClick();
        assertTrue(screens.runUntil(top -> main.getSupportFragmentManager().findFragmentByTag("DrawerBSD") != null, 5_000));
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DrawerBSD")).requireView().findViewById(entry).performClick();
    }
}
