/*
 * Checks which themes MoreThemesActivity lists in keyboard-carousel mode, given what was stored in
 * AppContentHelper's cache. Each test writes lists through the AppContentHelper singleton, then
 * calls shownInCarouselMode(), which builds, sets up and idles a new activity on each call and
 * reads its adapter. names() turns both the adapter's list and the cached list into comparable
 * strings. Because every call builds a new activity, a second call in the same test reads the same
 * stored state again.
 */
package com.privolor.keyboard.theme.supercolor.morethemes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** AppContentHelper's cached theme lists as the more-themes screen (FragmentMoreThemes) reads them. */
@RunWith(RobolectricTestRunner.class)
public class MoreThemesContentTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Only shortname is set, so isAd and isPaired keep Java's default of false and names() lists
     * each entry plain; with no names given, the result is an empty list, which a test stores as
     * an empty keyboard list.
     */
    private static List<ThemeAttrib> themes(String... names) {
        List<ThemeAttrib> list = new ArrayList<>();
        for (String name : names) {
            ThemeAttrib theme = new ThemeAttrib();
            theme.shortname = name;
            list.add(theme);
        }
        return list;
    }

    /** Short names in order, a paired theme marked with "*"; null for no list. */
    private static List<String> names(List<?> list) {
        // A null list gives back null, so an assertion can tell "no list" from an empty one.
        if (list == null) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (Object item : list) {
            // Every item must be a ThemeAttrib; anything else throws ClassCastException.
            ThemeAttrib theme = (ThemeAttrib) item;
            if (!theme.isAd) {
                names.add((theme.isPaired ? "*" : "") + theme.shortname);
            }
        }
        return names;
    }

    /** Opens the screen in keyboard-carousel mode and returns the themes it lists, ad rows left out. */
    private List<String> shownInCarouselMode() {
        Intent intent = new Intent(app, MoreThemesActivity.class).putExtra("extra_use_kb_Carousel_content", true);
        // setup() takes the activity through create, start and resume before the looper is
        // drained.
        MoreThemesActivity activity = Robolectric.buildActivity(MoreThemesActivity.class, intent).setup().get();
        // Drains the main looper so work the activity posted during setup has run before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.rvRecommended);
        // Reads the adapter's themes field rather than the laid-out views, so rows off screen are
        // counted too.
        return names(((RecThemesAdapter) list.getAdapter()).themes);
    }

    @Test
    public void carouselFallsBackToMoreThemesOnlyWhileNoKeyboardListWasStored() {
        AppContentHelper.get().setMoreThemes(app, themes("m1", "m2"));
        assertEquals(Arrays.asList("m1", "m2"), shownInCarouselMode());
        // Storing a keyboard list, even an empty one, ends the fallback: the expected result
        // becomes an empty list, not m1 and m2.
        AppContentHelper.get().setKeyboards(app, themes());
        assertEquals(Collections.emptyList(), shownInCarouselMode());
    }

    @Test
    public void pairedKeyboardIsShownFirstWithoutChangingTheCachedList() {
        // A saved config with a shortname supplies the paired keyboard, which appears first as
        // "*ghost".
        ConfigResponse.fromJsonString("{\"cdn\":\"https://media-cdn.example/\",\"shortname\":\"ghost\","
                + "\"preview_image\":\"https://media-cdn.example/images/ghost.png\","
                + "\"preview_video\":\"https://media-cdn.example/videos/ghost.mp4\"}").save(app);
        AppContentHelper.get().setKeyboards(app, themes("k1", "k2"));
        assertEquals(Arrays.asList("*ghost", "k1", "k2"), shownInCarouselMode());
        // A second activity still shows the paired entry only once, so the first one did not add
        // it to the cache.
        assertEquals(Arrays.asList("*ghost", "k1", "k2"), shownInCarouselMode());
        // The cached keyboards keep only k1 and k2: the paired entry is put in front of what is
        // shown, not written back.
        assertEquals(Arrays.asList("k1", "k2"), names(AppContentHelper.get().getKeyboards(app)));
    }
}
