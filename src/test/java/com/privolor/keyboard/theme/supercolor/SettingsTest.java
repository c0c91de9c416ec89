package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.ump.ConsentInformation;
import com.privolor.keyboard.theme.supercolor.settings.SettingsActivity;
import com.privolor.keyboard.theme.utils.GDPRHelper;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J20: settings and My data, reached from the drawer, for a user in the EU whose consent was asked. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @After
    public void consentNotRequiredAgain() {
        ConsentInformation.consentStatus = 1;
    }

    @Test
    public void myDataOffersConsentResetAndStopsTrackingOnceConfirmed() {
        ConsentInformation.consentStatus = 3; // the consent service has this user's consent
        Activity settings = openMyData();
        assertTrue(settings.findViewById(R.id.reset_personalised_data_consent).isShown());
        settings.findViewById(R.id.stop_tracking_switch).performClick();
        UserSteps.idle(300);
        assertTrue(GDPRHelper.isTrackingEnabled(settings)); // only asked so far
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.idle(300);
        assertFalse(GDPRHelper.isTrackingEnabled(settings));
    }

    @Test
    public void myDataOffersNoConsentResetWhileConsentIsStillRequired() {
        ConsentInformation.consentStatus = 2; // the consent service requires this user's consent, not given yet
        Activity settings = openMyData();
        assertFalse(settings.findViewById(R.id.reset_personalised_data_consent).isShown());
    }

    /** A returning user starts the app and opens My data from the drawer's settings. */
    private static Activity openMyData() {
        UserSteps.returningUser();
        AppRunner.Screens screens = UserSteps.launch();
        Activity main = screens.top();
        main.findViewById(R.id.ic_drawer_menu).performClick();
        assertTrue(AppRunner.runUntil(() -> UserSteps.view(main, R.id.drawer_settings) != null
                && UserSteps.view(main, R.id.drawer_settings).isShown(), 5_000));
        UserSteps.view(main, R.id.drawer_settings).performClick();
        assertTrue(screens.runUntil(top -> top instanceof SettingsActivity, 10_000));

        Activity settings = screens.top();
        settings.findViewById(R.id.my_data).performClick();
        UserSteps.idle(300);
        return settings;
    }
}
