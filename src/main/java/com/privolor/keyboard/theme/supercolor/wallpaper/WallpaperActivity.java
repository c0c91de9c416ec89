package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.play.core.splitcompat.SplitCompat;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobInterstitialLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.helper.AppContentHelper;
import com.privolor.keyboard.theme.supercolor.reward.RewardsFragment;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.livewallpaper.WallpaperPlaybackManager;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;
import com.privolor.livewallpaper.wallpaperpreview.WallpaperPreviewFragment;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

/**
 * The wallpaper screen Main opens. It shows the live wallpaper carousel (the best wallpapers when
 * the intent asks for them), or the detail of the paired wallpaper when no list is loaded. It
 * carries out the apply requests the screens post (OnApplyPackage): first the effects preview,
 * then the system live wallpaper picker, whose result it stores. More wallpapers
 * (OpenMoreLiveWallpapersEvent) opens the companion app or its promo. The rewards grid is laid over
 * the content when the screen was opened from a reward, or when rewards become available after
 * the paired wallpaper was applied.
 */
public class WallpaperActivity extends AppCompatActivity implements AndroidFragmentApplication.Callbacks {
    private static final String TAG = "WallpaperActivity";
    private static final int LW_SET_REQUEST_CODE = 1234;
    private static final int LW_ALTERNATE_SET_REQUEST_CODE = 4321;

    private RewardsViewModel rewardsViewModel;
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        SplitCompat.installActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.set_wallpaper));
        }

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_simple_content, createContentFragment())
                    .commit();
        } else {
            updateActionBar();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateActionBar);

        rewardsViewModel = ViewModelProviders.of(this).get(RewardsViewModel.class);
        // The current state decides only when the screen was opened from a reward; later states
        // come from refreshUiState after an apply, which emits only when rewards become available.
        boolean fromReward = getIntent() != null && getIntent().getBooleanExtra("extra_reward_action", false);
        disposables.add(rewardsViewModel.getUiStateStream()
                .skip(fromReward && savedInstanceState == null ? 0 : 1)
                .filter(state -> RewardsViewModel.UiState.Screen.REWARDS.equals(state.screen))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> showRewards(fromReward), e -> Log.e(TAG, "getUiStateStream", e)));

        // Runs on every onCreate while the intent still carries the extra, like the other screens
        // Main opens.
        if (shouldShowInterstitial()) {
            AdmobInterstitialLoader interstitialLoader = MainAdsLoader.getInstance(getApplicationContext()).getInterstitialLoader();
            if (interstitialLoader.isLoaded()) {
                interstitialLoader.show(this);
            } else {
                MainAdsLoader.getInstance(getApplicationContext()).getFallbackInterstitial().show();
            }
        }

        // Registered for the whole life of the screen: ForgotApplyWallpaperBSD posts its apply
        // request from Main right after opening this screen.
        GlobalEventBus.register(this);
    }

    @Override
    protected void onDestroy() {
        GlobalEventBus.unregister(this);
        disposables.clear();
        super.onDestroy();
    }

    private boolean shouldShowInterstitial() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("extra_show_interstitial", false);
    }

    /**
     * The carousel needs a loaded list; without one the paired wallpaper's detail is shown.
     */
    private Fragment createContentFragment() {
        boolean showBest = getIntent() != null && getIntent().getBooleanExtra("extra_show_best_wallpapers", false);
        List wallpapers = showBest
                ? AppContentHelper.get().getBestLiveWallpapers(this)
                : AppContentHelper.get().getWallpapers(this);
        if (showBest && (wallpapers == null || wallpapers.isEmpty())) {
            wallpapers = AppContentHelper.get().getWallpapers(this);
        }
        if (wallpapers == null || wallpapers.isEmpty()) {
            showActionBar(true);
            return new WallpaperDetailFragmentV2();
        }
        showActionBar(false);
        WallpapersCarouselFragment fragment = new WallpapersCarouselFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_show_best_wallpapers", showBest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The carousel has its own toolbar and the preview is full screen; the detail and the gallery
     * use the action bar for their menu.
     */
    private void updateActionBar() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_simple_content);
        showActionBar(fragment instanceof WallpaperDetailFragmentV2 || fragment instanceof WallpaperGalleryFragment);
    }

    private void showActionBar(boolean show) {
        ActionBar ab = getSupportActionBar();
        if (ab == null) {
            return;
        }
        if (show) {
            ab.show();
        } else {
            ab.hide();
        }
    }

    private void showRewards(boolean fromReward) {
        if (getSupportFragmentManager().findFragmentByTag("RewardsFragment") != null) {
            return;
        }
        RewardsFragment fragment = new RewardsFragment();
        Bundle args = new Bundle();
        args.putBoolean("extra_reward_action", fromReward);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.wallpaper_rewards_overlay, fragment, "RewardsFragment")
                .addToBackStack("RewardsFragment")
                .commitAllowingStateLoss();
    }

    @Subscribe
    public void onApplyPackage(OnApplyPackage event) {
        if (event == null || event.packageName == null) {
            return;
        }
        if (!event.showPreviewScreen) {
            launchWallpaper(event.packageName);
            return;
        }
        if (WallpaperHelper.isLibgdxModuleInstalled()) {
            showPreview(event.packageName);
            return;
        }
        // The preview renderer lives in the on-demand module: it is installed first.
        WallpaperDialogWaitModuleInstall dialog = WallpaperDialogWaitModuleInstall.newInstance();
        disposables.add(dialog.getResultSingle()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (WallpaperDialogWaitModuleInstall.Result.SUCCESS.equals(result)) {
                        showPreview(event.packageName);
                    }
                }, e -> Log.e(TAG, "waitModuleInstall", (Throwable) e)));
        dialog.show(getSupportFragmentManager(), "WallpaperDialogWaitModuleInstall");
    }

    private void showPreview(String packageName) {
        showActionBar(false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_simple_content, WallpaperPreviewFragment.newInstance(packageName), "WallpaperPreviewFragment")
                .addToBackStack("WallpaperPreviewFragment")
                .commitAllowingStateLoss();
    }

    /**
     * Opens the system picker for a wallpaper on disk. A package downloaded since the installed
     * list was built is found after one refresh.
     */
    private void launchWallpaper(String packageName) {
        LiveWallpaper wallpaper = AppManager.getInstance(this).getAppByPackageName(packageName);
        if (wallpaper == null) {
            InstalledAppRepository.get().setContext(getApplicationContext());
            InstalledAppRepository.get().fetchInstalledApps("WallpaperActivity");
            wallpaper = AppManager.getInstance(this).getAppByPackageName(packageName);
        }
        if (wallpaper == null) {
            Log.e(TAG, "launchWallpaper - " + packageName + " not on disk");
            return;
        }
        WallpaperHelper.launchDiskWallpaper(this, wallpaper);
    }

    /**
     * Without the companion app its promo opens, with the default wallpaper video.
     */
    @Subscribe
    public void onOpenMoreLiveWallpapers(OpenMoreLiveWallpapersEvent event) {
        if (Main.isPackageInstalled(this, Constants.LIVE_WALLPAPER_PACKAGE)) {
            Main.openBestLiveWallpaper(this);
        } else {
            DownloadLiveWallpaperDialog.newInstance(true, AppSettings.getBaseUrl(this) + "videos/defaultlivewallpaper.mp4")
                    .show(getSupportFragmentManager(), "DownloadLWDialog");
        }
    }

    /**
     * The picker's result: which service now plays the wallpaper is stored, and after a success
     * the preview is closed, back to the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != LW_SET_REQUEST_CODE && requestCode != LW_ALTERNATE_SET_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        WallpaperPlaybackManager.putString(this, "wallpaper_set", requestCode == LW_SET_REQUEST_CODE ? "default" : "alternate");
        Toast.makeText(this, R.string.wallpaper_set_success, Toast.LENGTH_LONG).show();
        getSupportFragmentManager().popBackStack("WallpaperPreviewFragment", androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Called by the libGDX renderer of the preview when it wants to close.
     */
    @Override
    public void exit() {
        onBackPressed();
    }
}
