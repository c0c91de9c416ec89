/*
 * Robolectric tests that store location and consent values through GDPRHelper's setters on the
 * application context, then check how the app responds: the drawer's settings button,
 * isConsentNotRequired, the api-country header added by HeaderInterceptor and the stop-tracking
 * switch in MyDataFragment. Each check builds its activity, fragment or OkHttp client after the
 * values are set, so it reads the current state, and idles the main looper before reading views.
 */
package com.privolor.keyboard.theme.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.privolor.keyboard.http.HeaderInterceptor;
import com.privolor.keyboard.theme.supercolor.DrawerBSD;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.my_data.MyDataFragment;
import com.privolor.keyboard.theme.supercolor.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** GDPRHelper's country, consent and tracking rules, read by DrawerBSD, HeaderInterceptor and MyDataFragment. */
@RunWith(RobolectricTestRunner.class)
public class GDPRHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Marks the location as resolved and overwrites both codes, so later calls in one test replace
     * the earlier location.
     */
    private void locate(String continent, String country) {
        GDPRHelper.setGeoLocationResolved(app, true);
        GDPRHelper.setContinentCode(app, continent);
        GDPRHelper.setCountryCode(app, country);
    }

    private static void idle() {
        // Runs the main looper's pending tasks, so fragment transactions and dialog click handlers
        // finish before the test reads their results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Visibility of the drawer's settings button, which holds only the consent options. */
    private int drawerSettingsVisibility() {
        // A new host and drawer on each call, so the visibility reflects the location stored just
        // before.
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DrawerBSD drawer = new DrawerBSD();
        drawer.show(host.getSupportFragmentManager(), "drawer");
        idle();
        return drawer.requireView().findViewById(R.id.drawer_settings).getVisibility();
    }

    @Test
    public void drawerOffersConsentSettingsOnlyWhereGdprOrPrivacyOptionsApply() {
        locate("NA", "US");
        assertEquals(View.GONE, drawerSettingsVisibility());
        locate("NA", "gb"); // a listed country outside the EU continent, in lower case
        assertEquals(View.VISIBLE, drawerSettingsVisibility());
        locate("eu", ""); // the continent alone
        assertEquals(View.VISIBLE, drawerSettingsVisibility());
        // Back to US, which alone hides the button, so only the privacy-options flag can make it
        // visible again.
        locate("NA", "US");
        GDPRHelper.setPrivacyOptionsRequired(app, true);
        assertEquals(View.VISIBLE, drawerSettingsVisibility());
    }

    @Test
    public void consentIsSkippedOnlyOnceTheLocationIsKnownOutsideGdpr() {
        GDPRHelper.setCountryCode(app, "US");
        // The country is stored but the location is not yet marked resolved, so consent still
        // counts as required.
        assertFalse(GDPRHelper.isConsentNotRequired(app)); // not resolved yet
        locate("NA", "US");
        assertTrue(GDPRHelper.isConsentNotRequired(app));
        locate("EU", "DE");
        assertFalse(GDPRHelper.isConsentNotRequired(app));
    }

    /** The request as it leaves HeaderInterceptor; the next interceptor answers, so nothing reaches a network. */
    private static Request sentRequest() throws IOException {
        // A one-element array lets the lambda hand the captured request back out.
        Request[] sent = new Request[1];
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor())
                .addInterceptor(chain -> {
                    sent[0] = chain.request();
                    // The 204 reply with an empty body ends the call here, so the captured request
                    // is exactly what HeaderInterceptor passed on.
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(204).message("").body(ResponseBody.create(null, "")).build();
                })
                .build();
        client.newCall(new Request.Builder().url("https://config.example/getconfig.php").build()).execute();
        return sent[0];
    }

    @Test
    public void countryHeaderIsSentOnlyOnceTheCountryIsKnown() throws IOException {
        // No location has been stored yet, so the header must be absent rather than empty.
        assertNull(sentRequest().header("api-country"));
        locate("EU", "DE");
        assertEquals("DE", sentRequest().header("api-country"));
    }

    private Switch openStopTrackingSwitch() {
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MyDataFragment fragment = new MyDataFragment();
        host.replaceFragment(fragment, "MyDataFragment");
        idle();
        return fragment.requireView().findViewById(R.id.stop_tracking_switch);
    }

    @Test
    public void trackingIsOnUntilTheUserConfirmsStoppingIt() {
        Switch stopTracking = openStopTrackingSwitch();
        assertFalse(stopTracking.isChecked());
        // Checking the switch only opens a confirmation dialog; the stored tracking value changes
        // only after the positive button is clicked.
        stopTracking.setChecked(true);
        idle();
        assertTrue(GDPRHelper.isTrackingEnabled(app)); // only asked so far
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(GDPRHelper.isTrackingEnabled(app));
        // A new fragment reads the stored value back, so a checked switch shows that the choice
        // persisted.
        assertTrue(openStopTrackingSwitch().isChecked());
    }
}
