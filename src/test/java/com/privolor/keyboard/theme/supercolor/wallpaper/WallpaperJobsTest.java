package com.privolor.keyboard.theme.supercolor.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.DrawOverAppsHintDialog;
import com.privolor.keyboard.theme.supercolor.language.LanguageActivity;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.LiveWallpaperConfig;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;
import com.privolor.livewallpaper.libgdx.LibGdxLiveWallpaper;
import com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment;
import com.privolor.livewallpaper.libgdx.SceneSlideshowAppListener;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;
import com.sun.net.httpserver.HttpServer;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The wallpaper jobs from the home screen: the wallpaper screens (J08), a package download (J09), the apply through
 * the effects preview and the system picker (J10), and the live wallpaper service that plays it (J11).
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperJobsTest {

    private static final String GHOSTNIGHT = "com.privolor.livewallpaper.ghostnight";

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    /** The first run from the launcher to the home screen: the overlay hint, the language, the onboarding pages. */
    private static AppRunner.Screens home() {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(Main.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(screens.runUntil(top -> top instanceof DrawOverAppsHintDialog, 60_000));
        screens.top().findViewById(R.id.caller_request_permission_next).performClick();
        assertTrue(screens.runUntil(top -> top instanceof LanguageActivity, 20_000));
        ((RecyclerView) screens.top().findViewById(R.id.rvLanguages)).findViewHolderForAdapterPosition(0).itemView.performClick();
        screens.top().findViewById(R.id.btnDone).performClick();
        assertTrue(screens.runUntil(top -> top instanceof Main
                && top.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.VISIBLE, 20_000));
        for (int page = 0; page < 3; page++) {
            screens.top().findViewById(R.id.onboardingNextTv).performClick();
            AppRunner.runUntil(() -> false, 300);
        }
        assertTrue(screens.runUntil(top -> top instanceof Main
                && top.findViewById(R.id.onboardingSlidesContainer).getVisibility() == View.GONE, 10_000));
        return screens;
    }

    /** Opens the wallpaper screen of a home button; returns its carousel's wallpapers as the user swipes through. */
    private static List<String> swipeThrough(AppRunner.Screens screens, int homeButton) {
        screens.top().findViewById(homeButton).performClick();
        assertTrue(screens.runUntil(top -> top instanceof WallpaperActivity, 20_000));
        DiscreteScrollView carousel = screens.top().findViewById(R.id.carousel);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < carousel.getAdapter().getItemCount(); i++) {
            carousel.scrollToPosition(i);
            AppRunner.runUntil(() -> false, 200);
            seen.add(ThemeSettings.getCurrVisibleCarouselShortname(screens.top()));
        }
        return seen;
    }

    /** From the home screen: "Unlock" on the wallpaper screen's first wallpaper, until its sheet says complete; closed. */
    private static FragmentActivity downloadFirstWallpaper(AppRunner.Screens screens) {
        screens.top().findViewById(R.id.set_wallpaper).performClick();
        assertTrue(screens.runUntil(top -> top instanceof WallpaperActivity, 20_000));
        FragmentActivity wallpapers = (FragmentActivity) screens.top();
        TextView button = wallpapers.findViewById(R.id.wallpaper_download);
        assertEquals("Unlock", button.getText().toString());
        button.performClick();
        assertTrue(screens.runUntil(top -> AppRunner.windowsOf(top).stream()
                .anyMatch(window -> AppRunner.texts(window).contains("Download complete")), 30_000));
        AppRunner.windowsOf(wallpapers).stream().map(window -> (View) window.findViewById(R.id.btnClose))
                .filter(close -> close != null).findFirst().get().performClick();
        assertTrue(screens.runUntil(top -> "Apply".equals(button.getText().toString()), 5_000));
        return wallpapers;
    }

    /** The statuses that the download service broadcast for the package, in order. */
    private static List<String> statuses(String packageName) {
        List<String> out = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (DownloadPackageService.BROADCAST_ACTION_RESPONSE.equals(sent.getAction())
                    && packageName.equals(sent.getStringExtra("package_name"))) {
                out.add(sent.getStringExtra("package_status"));
            }
        }
        return out;
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException inSuperclass) {
                // look further up
            }
        }
    }

    /** J08: the wallpaper carousel and the best wallpapers list what the server replacement serves. */
    @Test
    public void wallpaperScreensListTheServersWallpapers() {
        AppRunner.Screens screens = home();
        // The paired wallpaper first, then the server's first page without the pairs' wallpapers and the unity type.
        assertEquals(Arrays.asList("lw_ghostnight", "lw_lavadream", "lw_icecave", "lw_forestdawn", "lw_sunsetbay"),
                swipeThrough(screens, R.id.set_wallpaper));
        screens.top().onBackPressed();
        assertTrue(screens.runUntil(top -> top instanceof Main, 10_000));
        // Home takes a tap within 2 s of the last one for a double tap.
        AppRunner.runUntil(() -> false, 2_000);
        // The server's recommendations: the paired one first, then by popularity.
        assertEquals(Arrays.asList("lw_ghostnight", "lw_sunsetbay", "lw_neoncity", "lw_lavadream"),
                swipeThrough(screens, R.id.set_best_live_wallpaper));
    }

    /** J08: opened by its intent with no paired wallpaper known, the detail's button shares the static wallpaper. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detailWithoutAPairedWallpaperSharesTheStaticWallpaperImage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        screens.top().findViewById(R.id.wallpaper_detail_download).performClick();
        assertTrue(screens.runUntil(top -> !screens.handedOut.isEmpty(), 5_000));
        Intent chooser = screens.handedOut.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, share.getAction());
        assertEquals("image/jpeg", share.getType());
        try (InputStream image = app.getContentResolver().openInputStream(share.getData())) {
            Bitmap bitmap = BitmapFactory.decodeStream(image);
            assertTrue(bitmap.getWidth() > 0 && bitmap.getHeight() > 0);
        }
    }

    /** J09: "Unlock" downloads and unzips the package, the registry lists it; a package the server lacks ends in error. */
    @Test
    public void unlockDownloadsThePackageAndAMissingPackageEndsInError() {
        AppRunner.Screens screens = home();
        Activity wallpapers = downloadFirstWallpaper(screens);
        File themes = new File(wallpapers.getFilesDir(), "downloadedThemes");
        for (String file : new String[] {"config.json", "previewLW.png", "image_0.png", "image_1.png", "image_2.png"}) {
            assertTrue(file, new File(themes, GHOSTNIGHT + "/" + file).length() > 0);
        }
        assertFalse(new File(wallpapers.getFilesDir(), "downloadedArchives/" + GHOSTNIGHT + ".zip").exists());
        List<String> statuses = statuses(GHOSTNIGHT);
        assertEquals("download_started", statuses.get(0));
        assertTrue(statuses.contains("download_success"));
        assertEquals("zip_success", statuses.get(statuses.size() - 1));
        InstalledAppRepository.get().fetchInstalledApps("test");
        assertEquals("ghostnight", AppManager.getInstance(wallpapers).getAppByPackageName(GHOSTNIGHT).shortName);

        // The start command that the download screens send, for a package that the server does not have.
        String missing = "com.privolor.livewallpaper.nosuchwallpaper";
        DownloadPackageService.doStartDownload(wallpapers, missing, AppSettings.getServerBaseUrl() + "res/", themes.getPath(), null);
        assertTrue(screens.runUntil(top -> statuses(missing).contains("download_error"), 20_000));
        assertFalse(statuses(missing).contains("zip_success"));
        assertFalse(new File(themes, missing).exists());
    }

    /** J09: a second start of a package while its download is queued or running downloads it once. */
    @Test
    public void aSecondStartOfADownloadingPackageDownloadsItOnce() {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        String themes = new File(app.getFilesDir(), "downloadedThemes").getPath();
        String lavadream = "com.privolor.livewallpaper.lavadream";
        DownloadPackageService.doStartDownload(app, lavadream, AppSettings.getServerBaseUrl() + "res/", themes, null);
        DownloadPackageService.doStartDownload(app, lavadream, AppSettings.getServerBaseUrl() + "res/", themes, null);
        assertTrue(screens.runUntil(top -> statuses(lavadream).contains("zip_success"), 20_000));
        screens.runUntil(top -> false, 3_000);
        assertEquals(1, Collections.frequency(statuses(lavadream), "download_started"));
        assertEquals("zip_success", statuses(lavadream).get(statuses(lavadream).size() - 1));
    }

    /** J09: a full-URL download waiting behind another keeps its URL when the start of a third package arrives. */
    @Test
    public void aQueuedFullUrlDownloadKeepsItsUrlWhenAnotherStartArrives() {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        String themes = new File(app.getFilesDir(), "downloadedThemes").getPath();
        String base = AppSettings.getServerBaseUrl() + "res/";
        String icecave = "com.privolor.livewallpaper.icecave";
        DownloadPackageService.doStartDownload(app, "com.privolor.livewallpaper.lavadream", base, themes, null);
        DownloadPackageService.doStartDownloadWithFullUrl(app, icecave, base + icecave + ".zip", themes, null);
        DownloadPackageService.doStartDownload(app, "com.privolor.livewallpaper.sunsetbay", base, themes, null);
        assertTrue(screens.runUntil(top -> statuses(icecave).contains("zip_success")
                || statuses(icecave).contains("download_error"), 30_000));
        assertEquals("zip_success", statuses(icecave).get(statuses(icecave).size() - 1));
        assertTrue(new File(themes, icecave + "/config.json").exists());
    }

    /** J09: a package whose archive lists a file two folders deep, with no entries for the folders, unpacks. */
    @Test
    public void aPackageWithFilesTwoFoldersDeepUnpacks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(WallpaperActivity.class, new Intent(app, WallpaperActivity.class));
        // A CDN that serves such an archive, as zip tools write it when told to leave out folder entries.
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("hearts/images/big/heart.png"));
            zip.write(new byte[] {1, 2, 3});
            zip.closeEntry();
        }
        HttpServer cdn = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cdn.createContext("/vfx/hearts.zip", exchange -> {
            exchange.sendResponseHeaders(200, archive.size());
            exchange.getResponseBody().write(archive.toByteArray());
            exchange.close();
        });
        cdn.start();
        try {
            File touch = new File(app.getFilesDir(), "downloads/vfx/touch");
            DownloadPackageService.doStartDownloadWithFullUrl(app, "hearts",
                    "http://127.0.0.1:" + cdn.getAddress().getPort() + "/vfx/hearts.zip", touch.getPath(), null);
            assertTrue(screens.runUntil(top -> statuses("hearts").contains("zip_success")
                    || statuses("hearts").contains("download_error"), 20_000));
            assertEquals("zip_success", statuses("hearts").get(statuses("hearts").size() - 1));
            assertEquals(3, new File(touch, "hearts/images/big/heart.png").length());
        } finally {
            cdn.stop(0);
        }
    }

    /** J10: "Apply" opens the effects preview; an effect is downloaded and saved; the picker's cancel, then its OK. */
    @Test
    public void applyPreviewsTheEffectsThenThePickerSetsTheWallpaper() throws Exception {
        AppRunner.Screens screens = home();
        // The preview with its libGDX renderer, and the overlay effects: none, snow, sparkles, bubbles.
        FragmentActivity wallpapers = openPreview(screens);
        Fragment preview = wallpapers.getSupportFragmentManager().findFragmentByTag("WallpaperPreviewFragment");
        assertTrue(preview.getChildFragmentManager().findFragmentById(R.id.wp_preview_renderer) instanceof LibgdxPreviewFragment);
        wallpapers.findViewById(R.id.btn_vfx_overlay).performClick();
        AppRunner.runUntil(() -> false, 500);
        RecyclerView overlay = wallpapers.findViewById(R.id.rvOverlayVFX);
        overlay.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(screens.runUntil(top -> overlay.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.vfx_item_selected).getVisibility() == View.VISIBLE, 20_000));
        assertTrue(new File(wallpapers.getFilesDir(), "downloads/vfx/overlay/snow/effect.p").exists());

        // Apply saves the effects and starts the system picker with the app's wallpaper service; cancel sets nothing.
        screens.livePickerResult = Activity.RESULT_CANCELED;
        wallpapers.findViewById(R.id.apply_button).performClick();
        assertTrue(screens.runUntil(top -> screens.handedOut.stream()
                .anyMatch(sent -> WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER.equals(sent.getAction())), 10_000));
        Intent picker = screens.handedOut.get(screens.handedOut.size() - 1);
        assertEquals(LibGdxLiveWallpaper.class.getName(), ((ComponentName) picker
                .getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT)).getClassName());
        File folder = new File(wallpapers.getFilesDir(), "downloadedThemes/" + GHOSTNIGHT);
        assertEquals("{\"overlayVfx\":\"snow\",\"touchVfx\":\"none\"}",
                new String(Files.readAllBytes(new File(folder, "vfx_config.json").toPath())));
        assertNull(WallpaperManager.getInstance(wallpapers).getWallpaperInfo());
        assertEquals("", WallpaperPlaybackManager.getString(wallpapers, "wallpaper_set"));
        assertTrue(preview.isResumed());

        // OK: the wallpaper is set and stored, and the preview closes back to the list.
        screens.livePickerResult = Activity.RESULT_OK;
        wallpapers.findViewById(R.id.apply_button).performClick();
        assertTrue(screens.runUntil(top -> WallpaperManager.getInstance(top).getWallpaperInfo() != null
                && wallpapers.getSupportFragmentManager().findFragmentByTag("WallpaperPreviewFragment") == null, 10_000));
        assertEquals(LibGdxLiveWallpaper.class.getName(), WallpaperManager.getInstance(wallpapers).getWallpaperInfo().getServiceName());
        assertEquals("default", WallpaperPlaybackManager.getString(wallpapers, "wallpaper_set"));
        assertEquals(folder.getPath(), WallpaperPlaybackManager.getString(wallpapers, "wallpaper_disk_path"));
        assertEquals(wallpapers.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
        assertTrue(wallpapers.findViewById(R.id.wallpaper_download).isShown());
    }

    /** J10: the preview of a downloaded wallpaper whose config.json was cut short opens; the type comes from the name. */
    @Test
    public void aTruncatedConfigStillOpensThePreview() throws Exception {
        AppRunner.Screens screens = home();
        FragmentActivity wallpapers = downloadFirstWallpaper(screens);
        File config = new File(wallpapers.getFilesDir(), "downloadedThemes/" + GHOSTNIGHT + "/config.json");
        Files.write(config.toPath(), "{\"type\": \"slideshow\", \"minAppVersion\": \"1\", \"images\": [\"ima".getBytes());
        wallpapers.findViewById(R.id.wallpaper_download).performClick();
        assertTrue(screens.runUntil(top -> top.findViewById(R.id.apply_button) != null
                && wallpapers.getSupportFragmentManager().findFragmentByTag("WallpaperPreviewFragment").isResumed(), 20_000));
    }

    /** Opens the effects preview of the first wallpaper from the home screen; returns the wallpaper screen. */
    private static FragmentActivity openPreview(AppRunner.Screens screens) {
        FragmentActivity wallpapers = downloadFirstWallpaper(screens);
        wallpapers.findViewById(R.id.wallpaper_download).performClick();
        assertTrue(screens.runUntil(top -> top.findViewById(R.id.rvOverlayVFX) != null
                && ((RecyclerView) top.findViewById(R.id.rvOverlayVFX)).getAdapter().getItemCount() == 4, 20_000));
        return wallpapers;
    }

    /** J10: an effect download that ends while the user is briefly away does not block the next effect's download. */
    @Test
    public void anEffectDownloadEndingWhileAwayLetsTheNextOneDownload() {
        AppRunner.Screens screens = home();
        FragmentActivity wallpapers = openPreview(screens);
        wallpapers.findViewById(R.id.btn_vfx_overlay).performClick();
        AppRunner.runUntil(() -> false, 500);
        RecyclerView overlay = wallpapers.findViewById(R.id.rvOverlayVFX);
        overlay.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Another app's screen over the preview while the snow effect downloads.
        screens.overTop(() -> assertTrue(screens.runUntil(top -> statuses("snow").contains("zip_success"), 20_000)));
        overlay.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertTrue(screens.runUntil(top -> overlay.findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.vfx_item_selected).getVisibility() == View.VISIBLE, 20_000));
        assertTrue(new File(wallpapers.getFilesDir(), "downloads/vfx/overlay/bubbles/effect.p").exists());
    }

    /** J10: back from the preview as the touch effect's swipe hint starts: the list shows; the hint comes again. */
    @Test
    public void backDuringTheSwipeHintClosesThePreviewAndKeepsTheHint() {
        AppRunner.Screens screens = home();
        FragmentActivity wallpapers = openPreview(screens);
        // The ripple touch effect is on disk already: the start command that the preview sends for it.
        DownloadPackageService.doStartDownloadWithFullUrl(wallpapers, "ripple", AppSettings.getResourceBaseUrl(wallpapers)
                + "vfx/ripple.zip", new File(wallpapers.getFilesDir(), "downloads/vfx/touch").getPath(), null);
        assertTrue(screens.runUntil(top -> statuses("ripple").contains("zip_success"), 20_000));
        wallpapers.findViewById(R.id.btn_vfx_touch).performClick();
        AppRunner.runUntil(() -> false, 500);
        RecyclerView touch = wallpapers.findViewById(R.id.rvTouchVFX);
        touch.findViewHolderForAdapterPosition(1).itemView.performClick();
        wallpapers.findViewById(R.id.wp_preview_back).performClick();
        // The hint's animations run on to their end.
        screens.runUntil(top -> false, 5_000);
        assertNull(wallpapers.getSupportFragmentManager().findFragmentByTag("WallpaperPreviewFragment"));
        assertTrue(wallpapers.findViewById(R.id.wallpaper_download).isShown());
        assertFalse(ThemeSettings.isVfxTouchHintComplete(wallpapers));
    }

    /** J11: the service of the set wallpaper builds its engine and the scene from the folder's config (no GL: nothing drawn). */
    @Test
    public void setWallpapersServiceBuildsTheSceneOfItsFolder() throws Exception {
        AppRunner.Screens screens = home();
        FragmentActivity wallpapers = downloadFirstWallpaper(screens);
        wallpapers.findViewById(R.id.wallpaper_download).performClick();
        assertTrue(screens.runUntil(top -> top.findViewById(R.id.apply_button) != null, 20_000));
        wallpapers.findViewById(R.id.apply_button).performClick();
        assertTrue(screens.runUntil(top -> WallpaperManager.getInstance(top).getWallpaperInfo() != null, 10_000));

        // Android starts the service that the picker set, creates its engine and hands it a surface.
        WallpaperInfo info = WallpaperManager.getInstance(wallpapers).getWallpaperInfo();
        AndroidLiveWallpaperService service = (AndroidLiveWallpaperService) Robolectric.buildService(
                Class.forName(info.getServiceName()).asSubclass(WallpaperService.class)).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        SurfaceHolder surface = engine.getSurfaceHolder();
        engine.onCreate(surface);
        engine.onSurfaceCreated(surface);
        engine.onSurfaceChanged(surface, PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);

        Object scene = field(service.getLiveWallpaper().getApplicationListener(), "scene");
        assertTrue(scene instanceof SceneSlideshowAppListener);
        assertEquals(new File(wallpapers.getFilesDir(), "downloadedThemes/" + GHOSTNIGHT).getPath(), field(scene, "baseDir"));
        assertEquals(Arrays.asList("image_0.png", "image_1.png", "image_2.png"), ((LiveWallpaperConfig) field(scene, "config")).images);

        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(surface);
        engine.onDestroy();
    }

    /** J08: the wallpaper reminder whose sheet does not leave the app on close: its close button closes the sheet. */
    @Test
    public void wallpaperReminderSheetClosesOnItsCloseButton() {
        AppRunner.Screens first = home();
        first.top().finish();
        Context app = RuntimeEnvironment.getApplication();
        AppRunner.Screens screens = new AppRunner.Screens(Main.class,
                new Intent(app, Main.class).putExtra("extra_local_notification_action", "action_open_remind_lw_exit_popup"));
        assertTrue(screens.runUntil(top -> top instanceof Main && AppRunner.sheet(top, "ForgotApplyWallpaperBSD") != null, 30_000));
        FragmentActivity main = (FragmentActivity) screens.top();
        AppRunner.sheet(main, "ForgotApplyWallpaperBSD").getDialog().findViewById(R.id.wallpaper_forgot_btn_close).performClick();
        assertTrue(screens.runUntil(top -> AppRunner.sheet(main, "ForgotApplyWallpaperBSD") == null, 5_000));
        assertTrue(main.findViewById(R.id.set_wallpaper).isShown());
    }

    /** J08: the carousel's ad shows again on a wallpaper that the user reaches before its preview has loaded. */
    @Test
    public void carouselAdShowsAgainOnAWallpaperWhosePreviewLoadsLater() {
        AppRunner.Screens screens = home();
        screens.top().findViewById(R.id.set_wallpaper).performClick();
        assertTrue(screens.runUntil(top -> top instanceof WallpaperActivity, 20_000));
        Activity wallpapers = screens.top();
        View ad = wallpapers.findViewById(R.id.wallpaper_native_ad_container);
        assertTrue(screens.runUntil(top -> ad.isShown() && ((ViewGroup) ad).getChildCount() > 0, 20_000));
        DiscreteScrollView carousel = wallpapers.findViewById(R.id.carousel);
        // The last wallpaper, whose preview has not been loaded yet: the ad space waits for it.
        carousel.scrollToPosition(carousel.getAdapter().getItemCount() - 1);
        AppRunner.runUntil(() -> false, 3_000);
        assertTrue(ad.isShown());
    }
}
