package com.privolor.keyboard.theme.supercolor.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.FirstRun;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;
import java.util.function.Consumer;

/**
 * J05 and J06: the keyboard carousel and the customization screen, opened by the keyboard reminder's intent after the
 * first run; the helpers serve J07 (MoreThemesJobTest) too.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardThemeJobsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    /** Android's part: the companion keyboard app is installed, with its launcher activity. */
    public static void installKeyboardApp(Context app) throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo keyboard = new PackageInfo();
        keyboard.packageName = "com.privolor.keyboard";
        keyboard.applicationInfo = new ApplicationInfo();
        keyboard.applicationInfo.packageName = keyboard.packageName;
        pm.installPackage(keyboard);
        ComponentName launcher = new ComponentName("com.privolor.keyboard", "com.privolor.keyboard.Launcher");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /** The first run from the launcher, as a user passes it (overlay hint, language, onboarding), to the home screen. */
    public static AppRunner.Screens home(Context app) {
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, FirstRun.launcher());
        FirstRun.toHome(screens, 0);
        return screens;
    }

    /** After the first run (and what the given step does on the home screen), the keyboard reminder's intent as its notification hands it to Main. */
    private AppRunner.Screens openFromKeyboardReminder(Consumer<AppRunner.Screens> atHome) {
        AppRunner.Screens first = home(app);
        atHome.accept(first);
        first.top().finish();
        Intent reminder = new Intent(app, Main.class).putExtra("extra_local_notification_action", "action_open_set_keyboard_screen");
        AppRunner.Screens screens = new AppRunner.Screens(Main.class, reminder);
        assertTrue(screens.runUntil(top -> top instanceof CustomizationActivity, 60_000));
        return screens;
    }

    /** The install sheet that the app shows in the given activity, if it is showing. */
    public static DialogFragment installSheet(Activity activity) {
        return AppRunner.sheet(activity, "ForgotApplyKeyboardBSD");
    }

    /** The native ad's call to action reads on the pill the app paints behind it (WCAG large-text contrast). */
    public static void assertCtaReads(View adRoot) {
        TextView cta = adRoot.findViewById(R.id.call_to_action);
        int pill = ((PaintDrawable) cta.getBackground().getCurrent()).getPaint().getColor();
        assertTrue(cta.getText() + " on its pill", ColorUtils.calculateContrast(cta.getCurrentTextColor(), pill | 0xFF000000) >= 3);
    }

    @Test
    public void carouselPagesAndAppliesThePairedKeyboard() throws Exception {
        AppRunner.Screens screens = openFromKeyboardReminder(home -> { });
        Activity carousel = screens.top();
        RecyclerView list = carousel.findViewById(R.id.carousel);
        TextView button = carousel.findViewById(R.id.wallpaper_download);
        // The paired keyboard first, then the server's first page of three, which leaves the paired one out.
        assertTrue(screens.runUntil(top -> list.getAdapter().getItemCount() == 4, 20_000));
        assertEquals("Apply", button.getText().toString());
        assertTrue(screens.runUntil(top -> ((ViewGroup) carousel.findViewById(R.id.wallpaper_native_ad_container)).getChildCount() > 0, 20_000));
        assertCtaReads(carousel.findViewById(R.id.wallpaper_native_ad_container));

        // Selecting the last item loads the next page: one more keyboard, and again not the paired one.
        list.scrollToPosition(3);
        assertTrue(screens.runUntil(top -> list.getAdapter().getItemCount() == 5, 20_000));
        assertEquals("Download theme", button.getText().toString());

        // "Apply" on the paired keyboard: the install sheet without the keyboard app, the app with the theme with it.
        list.scrollToPosition(0);
        assertTrue(screens.runUntil(top -> button.getText().toString().equals("Apply"), 10_000));
        button.performClick();
        assertTrue(screens.runUntil(top -> installSheet(top) != null, 10_000));
        installSheet(carousel).dismiss();
        installKeyboardApp(app);
        button.performClick();
        assertTrue(screens.runUntil(top -> !screens.handedOut.isEmpty(), 10_000));
        Intent launched = screens.handedOut.get(0);
        assertEquals("com.privolor.keyboard", launched.getComponent().getPackageName());
        assertEquals("com.privolor.keyboard.theme.ghostglow", launched.getStringExtra("theme_name"));
    }

    @Test
    public void carouselPagesOnAfterTheUserLeftDuringAPageLoad() {
        AppRunner.Screens screens = openFromKeyboardReminder(home -> { });
        DiscreteScrollView list = screens.top().findViewById(R.id.carousel);
        assertTrue(screens.runUntil(top -> list.getAdapter().getItemCount() == 4, 20_000));
        // The user leaves the screen, and comes back, just as the last card asks for the next page.
        boolean[] left = {false};
        list.addOnItemChangedListener((holder, position) -> {
            if (position == 3 && !left[0]) {
                left[0] = true;
                screens.overTop(() -> { });
            }
        });
        list.scrollToPosition(3);
        assertTrue(screens.runUntil(top -> left[0], 10_000));
        // Back on the last card after another one, the next page comes.
        list.scrollToPosition(2);
        AppRunner.runUntil(() -> false, 1_000);
        list.scrollToPosition(3);
        assertTrue(screens.runUntil(top -> list.getAdapter().getItemCount() == 5, 20_000));
    }

    @Test
    public void carouselShowsTheReloadedAdAfterTheRefreshDelay() {
        AppRunner.Screens screens = openFromKeyboardReminder(home -> { });
        ViewGroup ads = screens.top().findViewById(R.id.wallpaper_native_ad_container);
        assertTrue(screens.runUntil(top -> ads.getChildCount() > 0, 20_000));
        View first = ads.getChildAt(0);
        // The next ad that the loader gets (at the latest the refresh after the defaults' 30 s) takes the first one's place.
        assertTrue(screens.runUntil(top -> ads.getChildCount() > 0 && ads.getChildAt(0) != first, 45_000));
    }

    @Test
    public void customizationSavesAndBroadcastsPicksAndApplies() throws Exception {
        // The customization screen in place of the carousel: the split's variant set in the control panel (7 taps on the icon).
        AppRunner.Screens screens = openFromKeyboardReminder(home -> {
            for (int tap = 0; tap < 7; tap++) {
                home.top().findViewById(R.id.main_icon).performClick();
            }
            assertTrue(home.runUntil(top -> top.findViewById(R.id.cp_main_split) != null, 10_000));
            home.top().findViewById(R.id.cp_main_split).performClick();
            assertTrue(home.runUntil(top -> top.findViewById(R.id.cp_split_save) != null, 10_000));
            ((TextView) home.top().findViewById(R.id.cp_split_name)).setText("split_native_fs_start_fill");
            ((TextView) home.top().findViewById(R.id.cp_split_variant)).setText("v1");
            home.top().findViewById(R.id.cp_split_save).performClick();
        });
        Activity customization = screens.top();
        ViewGroup fonts = customization.findViewById(R.id.horizontalScrollFont);
        ViewGroup sounds = customization.findViewById(R.id.horizontalScrollSound);
        TextView font = (TextView) fonts.getChildAt(2);
        TextView sound = (TextView) sounds.getChildAt(sounds.getChildCount() - 1);
        assertEquals("pop", sound.getText().toString());
        font.performClick();
        sound.performClick();
        AppRunner.runUntil(() -> false, 200);

        SharedPreferences picks = app.getSharedPreferences("pref_custom_selections", Context.MODE_PRIVATE);
        assertEquals(font.getText().toString(), picks.getString("font.settings.custom.selection", null));
        assertEquals("pop.ogg", picks.getString("sound.settings.custom.selection", null));
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.privolor.keyboard.prefs", last.getAction());
        assertEquals(font.getText().toString(), last.getStringExtra("font"));
        assertEquals("pop.ogg", last.getStringExtra("sound"));
        assertEquals(app.getPackageName(), last.getStringExtra("packageName"));

        // Apply: the install sheet without the keyboard app, the keyboard app with it.
        View apply = customization.findViewById(R.id.fragment_customization_apply_theme);
        apply.performClick();
        assertTrue(screens.runUntil(top -> installSheet(top) != null, 10_000));
        installSheet(customization).dismiss();
        installKeyboardApp(app);
        apply.performClick();
        assertTrue(screens.runUntil(top -> !screens.handedOut.isEmpty(), 10_000));
        assertEquals("com.privolor.keyboard", screens.handedOut.get(0).getComponent().getPackageName());
        assertEquals("local", screens.handedOut.get(0).getStringExtra("intent_type"));
    }
}
