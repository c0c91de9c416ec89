/*
 * Runs the app's own network clients against a local stub server and checks the values they parse.
 * Clients that answer through callbacks write into an AtomicReference, which await polls while
 * draining the main looper. Rx-based clients are read synchronously with blockingFirst. All tests
 * share the application context and the server's fixed data, so a test that changes state, such as
 * installing a package or saving a config, can affect what later tests see.
 */
package com.privolor.keyboard.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.privolor.keyboard.data.ConfigManager;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.CountryManager;
import com.privolor.keyboard.data.CountryResponse;
import com.privolor.keyboard.data.GeoLocationResponse;
import com.privolor.keyboard.data.ThemeAttrib;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.testing.AppServerStarter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The app's own clients against stubs/server/AppServer.java, called as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class ServerClientsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Static and run once before any test; every test depends on the server answering.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Test
    public void configArrivesWithItsPairAndIsKept() throws Exception {
        AtomicReference<ConfigResponse> fetched = new AtomicReference<>();
        // The callback receives the fetched config, and the manager also stores it, which the last
        // assertion reads back.
        ConfigManager.get().onAvailableRequest(context, fetched::set);
        ConfigResponse config = await(fetched);
        assertEquals("https://files.example/", config.getResCdn());
        assertEquals("ghostglow", config.getShortname());
        assertEquals("ghostnight", config.getPairedWallpaper().shortname);
        assertEquals("ghostring", config.getPairedCallscreen().getShortname());
        assertEquals("Live Wallpapers", config.getPremiumApp().getTitle());
        // Confirms the pair was saved, not just delivered, since load reads from storage.
        assertEquals("ghostnight", ConfigResponse.load(context).getPairedWallpaper().shortname);
    }

    @Test
    public void installedThemeIsNotOfferedAsThePair() throws Exception {
        // Registering a package whose name is the theme prefix plus ghostglow marks that theme as
        // installed, so the expected answer switches to neonwave with its own pair.
        PackageInfo installed = new PackageInfo();
        installed.packageName = ConfigManager.THEME_WAVE_PACKAGE_PREFIX + ".ghostglow";
        shadowOf(context.getPackageManager()).installPackage(installed);

        AtomicReference<ConfigResponse> fetched = new AtomicReference<>();
        ConfigManager.get().onAvailableRequest(context, fetched::set);
        assertEquals("neonwave", await(fetched).getShortname());
        assertEquals("neoncity", fetched.get().getPairedWallpaper().shortname);
    }

    @Test
    public void countryThroughCountryManager() throws Exception {
        AtomicReference<CountryResponse> fetched = new AtomicReference<>();
        CountryManager.get().onAvailableRequest(context, fetched::set);
        assertEquals("DE", await(fetched).country);
    }

    @Test
    public void catalogPagesThroughWThemeApi() {
        WThemeApi.Api api = WThemeApi.getApi();
        // Page 0 holds three keyboards and page 1 holds one, so the stub serves at least two
        // pages.
        List<ThemeAttrib> first = api.getKeyboards(ThemeUtils.getKeyboardName(), 0).blockingFirst();
        assertEquals(3, first.size());
        assertEquals("lavakeys", first.get(0).shortname);
        assertEquals("https://media-cdn.example/images/lavakeys.png", first.get(0).previewImage);
        assertEquals(1, api.getKeyboards(ThemeUtils.getKeyboardName(), 1).blockingFirst().size());

        List<AppAttrib> wallpapers = api.getWallpapers("", 0, "unity").blockingFirst();
        assertEquals("lavadream", wallpapers.get(0).shortname);
    }

    @Test
    public void geolocation() {
        GeoLocationResponse response = GeolocationApi.create(GeolocationApi.ProIpApi.class).lookup("YOUR_API_KEY", "YOUR_APP_ID").blockingFirst();
        assertEquals("DE", response.getCountryCode());
        assertEquals("EU", response.getContinentCode());
    }

    @Test
    public void missingFileReachesTheErrorListenerOnly() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<VolleyError> error = new AtomicReference<>();
        // A 404 must reach only the error listener, so the body reference stays null.
        VolleyManager.doStringRequest("https://files.example/videos/missing.mp4", context, body::set, error::set, "test");
        assertEquals(404, await(error).networkResponse.statusCode);
        assertNull(body.get());
    }

    /**
     * Polls every 20 ms for up to 15 s, about 750 passes, idling the main looper on each pass so
     * callbacks posted there can run. If the time runs out, assertNotNull fails the test.
     */
    private static <T> T await(AtomicReference<T> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        // Checking the result before the deadline ends the wait as soon as a callback delivers.
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(result.get());
        return result.get();
    }
}
