/*
 * Runs two background checks against the app and the server replacement, which is started once per
 * class. The first test drives the unique work "InstallCountJob" by hand: it finds the queued run,
 * starts it, waits for success and checks the stored run total, four times over, then expects no
 * further run to be queued or blocked. The second test fakes a store package that offers the
 * install-referrer service and takes https store links. It launches the app as a returning user,
 * checks the referrer's parts are saved, then overrides a remote split value and checks where the
 * premium app button leads.
 */
package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J19: the install-count worker's chain, the install referrer and a remote split value. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Application context, set again before each test.
     */
    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Before
    public void application() {
        // Fetched per test, so each test works against its own application.
        app = UserSteps.app();
    }

    /**
     * Blocks on the future for every WorkInfo under the unique name and returns the first in the
     * given state. Returns null if none is in that state, which the final assertions rely on.
     */
    private WorkInfo installCountJob(WorkInfo.State state) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("InstallCountJob").get();
        return infos.stream().filter(info -> info.getState() == state).findFirst().orElse(null);
    }

    /**
     * Looks the work up again by id, because a WorkInfo is a snapshot and does not change. Checked
     * exceptions from get() are wrapped so the method can be called inside the runUntil lambda.
     */
    private boolean isDone(WorkInfo work) {
        try {
            return WorkManager.getInstance(app).getWorkInfoById(work.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void installCountJobQueuesItsNextRunUntilTheFourth() throws Exception {
        // The app's start queued the first run; each is started as the job scheduler starts it when it is due.
        for (int run = 1; run <= 4; run++) {
            // Each run is expected to find one queued entry: the app's start queues run 1, and
            // each finished run queues the next.
            WorkInfo next = installCountJob(WorkInfo.State.ENQUEUED);
            assertNotNull("run " + run + " queued", next);
            // Starts the queued run at once instead of waiting until it is due.
            WorkManagerImpl.getInstance(app).startWork(next.getId().toString());
            // WorkManager starts a worker from the main thread.
            assertTrue(AppRunner.runUntil(() -> isDone(next), 10_000));
            // The stored total follows the loop: 1 after the first run, up to 4 after the fourth.
            assertEquals(run, ThemeSettings.getInstallCountJobTotalRuns(app));
        }
        // Gives the fourth run 500 ms to queue a follow-up, so the two null checks show that the
        // chain stops there.
        UserSteps.idle(500);
        assertNull(installCountJob(WorkInfo.State.ENQUEUED));
        assertNull(installCountJob(WorkInfo.State.BLOCKED));
    }

    @Test
    public void referrerIsStoredAndARemoteSplitValueReachesThePremiumAppScreen() {
        // The Play Store answers the install referrer service with the link the user came from and opens store links.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        // Registers the store package so the service and activity below can be attached to it.
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName,
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        // The service is given the bind action so the referrer client can resolve it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        ComponentName links = new ComponentName(store.packageName, "com.android.vending.AssetBrowserActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(links);
        // VIEW links with https and host play.google.com resolve to the store activity, so the app
        // can hand out store URLs.
        IntentFilter storeLinks = new IntentFilter(Intent.ACTION_VIEW);
        storeLinks.addCategory(Intent.CATEGORY_DEFAULT);
        storeLinks.addDataScheme("https");
        storeLinks.addDataAuthority("play.google.com", null);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(links, storeLinks);
        // Binding the service returns this stub. Its answer carries a referrer whose keyboardapp
        // and firstbutton parameters are read back below.
        shadowOf((Application) app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", "utm_source=ads&keyboardapp=com.privolor.keyboard.theme.neon&firstbutton=wallpaper");
                return details;
            }
        });
        UserSteps.returningUser();
        AppRunner.Screens home = UserSteps.launch();
        // Reading the referrer goes through a service bind, so the test waits up to 5 s for the
        // flag.
        assertTrue(AppRunner.runUntil(() -> ThemeSettings.isInstallReferrerRead(app), 5_000));
        // The two stored values are the keyboardapp and firstbutton parameters from the referrer
        // string.
        assertEquals("com.privolor.keyboard.theme.neon", ThemeSettings.getKeyboardApp(app));
        assertEquals("wallpaper", ThemeSettings.getFirstButton(app));

        // Remote config delivers the split's variant 1 (set as Firebase holds a fetched value; no config server here):
        // the premium app button opens the store page, not the sheet.
        Map<String, Object> values = new HashMap<>();
        // Copies every current value as a string, so the new defaults map keeps them alongside the
        // split override.
        FirebaseRemoteConfig.getInstance().getAll().forEach((key, value) -> values.put(key, value.asString()));
        values.put("rc_split_premium_app_screen", "v1");
        Task<Void> delivered = FirebaseRemoteConfig.getInstance().setDefaultsAsync(values);
        assertTrue(AppRunner.runUntil(delivered::isComplete, 5_000));
        Activity main = home.top();
        main.findViewById(R.id.best_theme_parent).performClick();
        // Waits 500 ms so the click's work can run. The false condition means the full time is
        // used.
        home.runUntil(top -> false, 500);
        // Null means the premium app detail sheet's download button is not shown.
        assertNull(UserSteps.view(main, R.id.wallpaper_detail_download));
        // The newest handed-out intent must be the store page for the live wallpaper package, with
        // more query parameters after the "&".
        assertTrue(home.handedOut.get(home.handedOut.size() - 1).getDataString()
                .startsWith("https://play.google.com/store/apps/details?id=com.privolor.livewallpaper&"));
    }
}
