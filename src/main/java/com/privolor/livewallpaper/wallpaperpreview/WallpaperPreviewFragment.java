/*
 * Drives a full-screen preview of one wallpaper package with two selectable particle layers, an
 * overlay effect and a touch effect. They are drawn by a child renderer fragment that is loaded by
 * reflection and placed in the preview container. Once the activity-scoped view model delivers the
 * effect config, each list gets a leading NONE entry, the saved pair is restored and two
 * six-column grids in a bottom sheet are filled. A grid tap goes through selectOverlayEffect or
 * selectTouchEffect: a locked effect opens the watch-video dialog, an effect without local files
 * starts the single allowed download, and any other effect has its particle config read and sent
 * to the renderer. These paths share the applied indexes, the pending indexes kept during a
 * download or unlock, the downloading flag and the open tab; Apply writes both titles to the
 * package's config file and posts the package name on the global event bus.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdStatus;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.ResolutionUtils;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.keyboard.theme.utils.Utils;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.helper.SimpleDialog;
import com.privolor.livewallpaper.helper.UnlockWithVideoDialog;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.helper.WallpaperUtils;
import com.privolor.livewallpaper.vfx.VfxConfigFile;
import com.privolor.livewallpaper.vfx.VfxLibrary;
import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WallpaperPreviewFragment extends Fragment {
    private static final String TAG = "WallpaperPreviewFrag";
    private static final String LIBGDX_PREVIEW_FRAGMENT = "LibgdxNestableFragment";
    private static final String UNLOCK_WITH_VIDEO_DIALOG = "UnlockWithVideoDialog";
    /**
     * Binds the Rx subscriptions made in onResume to this fragment's lifecycle, so each one is
     * disposed at the matching opposite event, onPause for subscriptions made in onResume.
     */
    private final AndroidLifecycleScopeProvider lifecycleScopeProvider = AndroidLifecycleScopeProvider.from(this);
    private final Observer<VfxServerConfig> configObserver = config -> onConfigLoaded(config);
    private WallpaperPreviewViewModel previewViewModel;
    private FirebaseEventsHelper firebaseEvents;
    private String packageName;
    private String packageSlug;
    /**
     * Title of the locked effect the user last tried to pick; unlockPendingEffect unlocks it after
     * a rewarded video or after an ad error.
     */
    private String pendingEffectTitle;
    private Disposable viewDisposable;
    /**
     * Only set when the renderer is created in onViewCreated on a fresh start; after recreation
     * from saved state it stays null and onResume skips the touch subscription.
     */
    private Observable<MotionEvent> touchEventStream;
    private RewardsViewModel rewardsViewModel;
    private AdmobRewardedLoader rewardedLoader;

    private BottomSheetBehavior<View> bottomSheet;
    private RotateAnimation rotateOpen;
    private RotateAnimation rotateClose;

    /**
     * Effect lists and item lists run in parallel: buildVfxItems makes item i from effect i, so
     * overlayIndex, touchIndex and the pending indexes address both. Once onConfigLoaded has run,
     * index 0 is the NONE entry; before that all four lists are empty.
     */
    private List<VfxItem> overlayItems = new ArrayList<>();
    private List<VfxItem> touchItems = new ArrayList<>();
    private List<VfxServerEffect> overlayEffects = new ArrayList<>();
    private List<VfxServerEffect> touchEffects = new ArrayList<>();

    /**
     * Keeps the dimension toggle icon in step with the sheet: the extend icon while hidden or
     * collapsed, the collapse icon while expanded. Hiding the sheet also returns both tab buttons
     * to the idle color.
     */
    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
                resetTabBackgrounds();
            } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_extend);
            } else if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                dimensionToggle.setImageResource(R.drawable.ic_vfx_menu_collapse);
            }
        }
    };

    /* ---- indexes of currently applied effects (persisted) ---- */
    private int overlayIndex = 0;
    /**
     * Both start at 0, the NONE entry; restoreSavedVfx moves them to the saved effects, and
     * afterwards only the two select methods change them.
     */
    private int touchIndex = 0;

    /* ---- pending selections (used while downloading or unlocking) ---- */
    private int pendingOverlayIndex = 0;
    /**
     * Every place that sets one pending index also sets the other list's pending index to its
     * applied index, because after a download or unlock both selections are replayed and the
     * unchanged side must hit the early return of its select method.
     */
    private int pendingTouchIndex = 0;

    /* ---- reward / unlock ---- */
    private boolean rewardEarned = false;

    private final Consumer<Integer> overlaySelectConsumer = integer -> selectOverlayEffect(integer);

    /**
     * Background colors of the two tab buttons: selectedColor marks the open tab, idleColor all
     * others.
     */
    private final int selectedColor = Color.parseColor("#2D2D2D");
    private final int idleColor = Color.parseColor("#1E1E1E");

    /* ---- currently open tab (-1 = none, 0 = overlay, 1 = touch) ---- */
    private int selectedTab = -1;

    private final Consumer<Integer> touchSelectConsumer = integer -> selectTouchEffect(integer);

    private final Consumer<MotionEvent> touchEventConsumer = motionEvent -> onStageTouched(motionEvent);

    private Disposable hintDisposable;
    private boolean hintDismissed = false;

    private final Consumer<Throwable> errorConsumer = e -> logStreamError(e);
    private final Consumer<WallpaperDownloadState> downloadResultConsumer = state -> onVfxDownloadState(state);

    /**
     * True from the start of a download until a final download state arrives; while set, another
     * undownloaded effect cannot start a download and its tap does nothing.
     */
    private boolean downloading;
    private final Observer<RewardItem> rewardObserver = item -> onRewardEarned(item);
    private final Observer<AdStatus> adStatusObserver = status -> onAdStatusChanged(status);

    private View overlayButton;
    private View touchButton;

    private RecyclerView overlayRecycler;
    private RecyclerView touchRecycler;
    private WallpaperPreviewVfxAdapter overlayAdapter;
    private WallpaperPreviewVfxAdapter touchAdapter;
    private ImageView overlayStatus;
    private ImageView touchStatus;

    private static final Consumer<Throwable> ERROR_CONSUMER = e -> logDownloadError(e);

    private View hintBackground;
    private View cameraHintBackground;
    private ImageView cameraTapImage;
    /**
     * 30 dp in pixels, set in onCreate; the distance the hint text and swipe image slide while
     * fading in and out.
     */
    private float hintOffset;
    private TextView cameraHintText;
    private ImageView dimensionToggle;
    private View bottomSheetList;
    private View effectsSwitcher;
    private ImageView hintImage;
    private AnimationDrawable hintAnimation;
    private boolean swipeHintShown;
    /**
     * Zero until getCircleScale first computes and caches it.
     */
    private float circleScale;
    /**
     * Writes the titles of the applied overlay and touch effects to the package's config file,
     * which restoreSavedVfx reads back on the next config load. Before the effect lists arrive
     * both are empty and nothing is written.
     */
    private void saveVfxConfig() {
        if (overlayEffects.isEmpty() || touchEffects.isEmpty()) {
            return;
        }
        VfxServerEffect overlay = overlayEffects.get(overlayIndex);
        VfxServerEffect touch = touchEffects.get(touchIndex);
        VfxConfigFile cfg = new VfxConfigFile();
        cfg.overlayVfx = overlay.getTitle();
        cfg.touchVfx = touch.getTitle();
        cfg.save(getVfxConfigPath());
    }

    /**
     * Green marks a layer with an active effect, grey an empty one; loadBackgroundParticle and
     * restoreSavedVfx decide which, and tintTouchStatus does the same for the touch dot.
     */
    private void tintOverlayStatus(final boolean on) {
        final int color = on
                ? ContextCompat.getColor(requireContext(),
                R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(),
                R.color.grey_800);
        ImageViewCompat.setImageTintList(overlayStatus,
                ColorStateList.valueOf(color));
    }

    private void tintTouchStatus(final boolean on) {
        final int color = on
                ? ContextCompat.getColor(requireContext(),
                R.color.publish_light_green)
                : ContextCompat.getColor(requireContext(),
                R.color.grey_800);
        ImageViewCompat.setImageTintList(touchStatus,
                ColorStateList.valueOf(color));
    }

    /**
     * Hides the five particle load, next-particle and delete-directory controls of the layout.
     */
    private void hideDebugControls(View root) {
        View bgParticle = root.findViewById(R.id.wp_preview_next_particle_bg);
        View touchParticle = root.findViewById(R.id.wp_preview_next_particle_touch);
        View loadBgParticle = root.findViewById(R.id.wp_preview_load_bg_particle);
        View loadTouchParticle = root.findViewById(R.id.wp_preview_load_touch_particle);
        View dir = root.findViewById(R.id.wp_preview_delete_vfx_dir);
        loadBgParticle.setVisibility(View.GONE);
        loadTouchParticle.setVisibility(View.GONE);
        bgParticle.setVisibility(View.GONE);
        touchParticle.setVisibility(View.GONE);
        dir.setVisibility(View.GONE);
    }

    /**
     * Must run after overlayButton and touchButton are assigned, since it sets their click
     * listeners; these replace the listeners set earlier in onViewCreated, and both lead to the
     * same toggle methods. The adapters start on the empty item lists and receive the built lists
     * later through setItems.
     */
    private void setupRecyclers(View root) {
        final int spacing = (int) ResolutionUtils.dpToPx(getContext(), 5);
        VfxMarginItemDecoration decoration = new VfxMarginItemDecoration(spacing, 6);
        overlayRecycler = root.findViewById(R.id.rvOverlayVFX);
        touchRecycler = root.findViewById(R.id.rvTouchVFX);

        Context context = getContext();
        // Six columns, vertical, not reversed; a single decoration instance with 5 dp spacing is
        // shared by both grids.
        GridLayoutManager overlayLayoutManager = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        GridLayoutManager touchLayoutManager = new GridLayoutManager(context, 6, GridLayoutManager.VERTICAL, false);
        overlayRecycler.setLayoutManager(overlayLayoutManager);
        touchRecycler.setLayoutManager(touchLayoutManager);

        overlayRecycler.addItemDecoration(decoration);
        touchRecycler.addItemDecoration(decoration);
        overlayAdapter = new WallpaperPreviewVfxAdapter(context, overlayItems);
        touchAdapter = new WallpaperPreviewVfxAdapter(context, touchItems);

        overlayButton.setOnClickListener(v -> onOverlayButtonClicked(v));
        touchButton.setOnClickListener(v -> onTouchButtonClicked(v));

        overlayRecycler.setAdapter(overlayAdapter);
        touchRecycler.setAdapter(touchAdapter);
    }

    /**
     * Used by the dimension toggle: an expanded sheet is hidden, and a sheet in any other state,
     * collapsed included, is expanded.
     */
    private void toggleBottomSheet() {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void setSheetOpen(Boolean open) {
        if (open) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * The completion flag is stored by the swipe hint's end listener, so the hint plays on each
     * touch-effect pick until one run has finished while the fragment was added.
     */
    private void showSwipeHintIfNeeded() {
        boolean hintComplete = ThemeSettings.isVfxTouchHintComplete(requireContext());
        if (!hintComplete) {
            playSwipeHintAnimation();
        }
    }

    /**
     * The dialog reports its result to dialogResultConsumer, where a positive answer starts
     * loading a rewarded ad; the tag lets dismissUnlockDialog find it again.
     */
    private void showUnlockDialog() {
        UnlockWithVideoDialog.newInstance(R.string.vfx_watch_video_to_unlock, dialogResultConsumer)
                .show(getChildFragmentManager(), UNLOCK_WITH_VIDEO_DIALOG);
    }

    /**
     * Tap hint for camera-type packages. A 1 dp circle grows to cover the screen while the
     * double-tap image and text slide in, the image dips twice, the triple-tap image and text
     * follow and dip three times, and the circle shrinks back. Its end hides all hint views and
     * expands the bottom sheet, which onViewCreated hid before starting this.
     */
    private void playCameraHintAnimation() {
        Animator scaleIn = createScaleInAnimator();
        scaleIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });
        Animator scaleOut = createScaleOutAnimator();
        scaleOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
                bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        // The image enters from this far below its resting place and leaves this far above it.
        float offset = ResolutionUtils.dpToPx(requireContext(), 30f);
        Animator tapHintIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, offset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        ).setDuration(500);
        tapHintIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setImageResource(R.drawable.img_doubletap);
                cameraHintText.setText(R.string.vfx_camera_hint_double_tap);
                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
            }
        });
        Animator tapHintOut = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -offset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)
        ).setDuration(500);
        tapHintOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraTapImage.setVisibility(View.GONE);
                cameraHintText.setVisibility(View.GONE);
            }
        });
        // Keyframes 1, 0.9, 1, 0.9, 1 over 2000 ms give four 500 ms segments, that is two dips of
        // 1000 ms each, one per tap; the triple-tap animator below uses seven keyframes over 3000
        // ms for three such dips.
        Animator doubleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f)
        ).setDuration(2000);
        Animator tripleTapHintIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, offset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        ).setDuration(500);
        tripleTapHintIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraTapImage.setVisibility(View.VISIBLE);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraTapImage.setImageResource(R.drawable.img_tripletap);
                cameraHintText.setText(R.string.vfx_camera_hint_triple_tap);
            }
        });
        Animator tripleTapAnimator = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.9f, 1f, 0.9f, 1f, 0.9f, 1f)
        ).setDuration(3000);
        Animator hintIn = createHintFadeInAnimator();
        Animator hintOut = createHintFadeOutAnimator();
        AnimatorSet tapHintAnim = new AnimatorSet();
        tapHintAnim.playTogether(tapHintIn, hintIn);
        AnimatorSet tapUnHintAnim = new AnimatorSet();
        tapUnHintAnim.playTogether(tapHintOut, hintOut);
        AnimatorSet scaleInHintAnim = new AnimatorSet();
        scaleInHintAnim.playTogether(scaleIn, tapHintAnim);
        AnimatorSet doubleTapMasterAnim = new AnimatorSet();
        doubleTapMasterAnim.playSequentially(doubleTapAnimator, createDelay(600), tapUnHintAnim);
        AnimatorSet tripleTapMasterAnim = new AnimatorSet();
        tripleTapMasterAnim.playSequentially(createDelay(300), tripleTapHintIn, tripleTapAnimator, createDelay(600), tapUnHintAnim);
        // Outer order: 2000 ms pause, circle growth with the first hint, the double-tap stage, the
        // triple-tap stage, a 300 ms pause, then the circle shrink.
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(createDelay(2000), scaleInHintAnim, doubleTapMasterAnim, tripleTapMasterAnim, createDelay(300), scaleOut);
        set.start();
    }

    /**
     * Reached from a stage touch while the swipe frame animation runs; stops the frames, hides the
     * hint image and its background, and disposes the hint subscription if one is still active.
     */
    private void stopHintAnimation() {
        hintAnimation.stop();
        hintImage.setVisibility(View.GONE);
        hintBackground.setVisibility(View.GONE);
        if (hintDisposable != null && !hintDisposable.isDisposed()) {
            hintDisposable.dispose();
        }
    }

    /**
     * Saves first so the config file holds the current pair before the apply event is posted. The
     * analytics titles fall back to "none" when an index lies outside its list, as happens while
     * the lists are still empty.
     */
    private void applySelectedPackage() {
        saveVfxConfig();
        String overlayTitle = (overlayEffects != null && overlayIndex < overlayEffects.size())
                ? overlayEffects.get(overlayIndex).getTitle() : "none";
        String touchTitle = (touchEffects != null && touchIndex < touchEffects.size())
                ? touchEffects.get(touchIndex).getTitle() : "none";
        firebaseEvents.sendVfxClickApply(overlayTitle, touchTitle);
        GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
    }

    /**
     * Clears the loading spinner on the pending item of the open tab only; with no tab open (-1)
     * nothing changes. Called whenever a download ends, with or without success.
     */
    private void refreshSelectedTab() {
        if (selectedTab == 0) {
            overlayAdapter.setItemLoading(pendingOverlayIndex, false);
        } else if (selectedTab == 1) {
            touchAdapter.setItemLoading(pendingTouchIndex, false);
        }
    }

    private void promptUnlock() {
        showUnlockDialog();
    }

    /**
     * Records the unlock under the effect title. Then, for each list whose pending index is above
     * 0 (index 0 being NONE), it clears that item's lock, redraws it and replays the selection.
     * The side the user did not change holds its applied index and returns early, so only the
     * unlocked effect is applied, or starts downloading if its files are missing.
     */
    private void unlockVfxAfterVideo(String effectName) {
        VfxUnlockable.unlock(requireContext(), effectName);
        if (pendingOverlayIndex > 0) {
            VfxItem item = overlayItems.get(pendingOverlayIndex);
            item.locked = false;
            overlayAdapter.notifyItemChanged(pendingOverlayIndex);
            // Consumer.accept is declared to throw Exception, so the replay is wrapped and a
            // failure is only logged.
            try {
                overlaySelectConsumer.accept(pendingOverlayIndex);
            } catch (Exception e) {
                Log.e(TAG, "onRewardedVideoCompleted", e);
            }

        }
        if (pendingTouchIndex > 0) {
            VfxItem item = touchItems.get(pendingTouchIndex);
            item.locked = false;
            touchAdapter.notifyItemChanged(pendingTouchIndex);
            try {
                touchSelectConsumer.accept(pendingTouchIndex);
            } catch (Exception e) {
                Log.e(TAG, "onRewardedVideoCompleted", e);
            }

        }
    }

    /**
     * findFragmentByTag gives null when no dialog is shown, and instanceof is false for null, so
     * nothing happens then.
     */
    private void dismissUnlockDialog() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(UNLOCK_WITH_VIDEO_DIALOG);
        final boolean isUnlockWithVideoDialogShowing = fragment instanceof UnlockWithVideoDialog;
        if (isUnlockWithVideoDialogShowing) {
            ((UnlockWithVideoDialog) fragment).dismiss();
        }
    }

    /**
     * Absolute path of downloadedThemes/packageName under the app directory; saveVfxConfig and
     * restoreSavedVfx both use it, so the saved pair is kept per package.
     */
    private String getVfxConfigPath() {
        File themesDir = AppDiskManagerBase.getAppsDir(requireContext(), "downloadedThemes/");
        File wallpaperDir = new File(themesDir, packageName);
        return wallpaperDir.getAbsolutePath();
    }

    /**
     * Both circle animators call getCircleScale, so whichever is built first sizes the circle view
     * and caches the factor.
     */
    private ObjectAnimator createScaleInAnimator() {
        final float scale = getCircleScale();
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1, scale),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1, scale))
                .setDuration(500);
    }

    private ObjectAnimator createScaleOutAnimator() {
        final float scale = getCircleScale();
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintBackground,
                PropertyValuesHolder.ofFloat(View.SCALE_X, scale, 1),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, scale, 1))
                .setDuration(500);
    }

    /**
     * A value animator with no listener changes nothing on screen; inside playSequentially it acts
     * as a pause of the given length.
     */
    private ValueAnimator createDelay(long duration) {
        return ValueAnimator.ofFloat(0, 1).setDuration(duration);
    }

    private ObjectAnimator createHintFadeInAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        ).setDuration(500);
    }

    private ObjectAnimator createHintFadeOutAnimator() {
        return ObjectAnimator.ofPropertyValuesHolder(cameraHintText,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -hintOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)
        ).setDuration(500);
    }

    /**
     * Reflection keeps this class free of a compile-time reference to the renderer class. The
     * result is returned only when the loaded object is a Fragment that also implements
     * LibgdxNestableFragment. A missing class, a failed instantiation, a wrong type or any other
     * exception gives null, and onViewCreated then goes on without a renderer.
     */
    private static LibgdxNestableFragment createLibgdxFragment(String argWallpaperPackageName) {
        try {
            String libgdxFragmentClassName = "com.privolor.livewallpaper.libgdx.LibgdxPreviewFragment";
            Class<?> clazz = Class.forName(libgdxFragmentClassName);
            Object object = clazz.newInstance();

            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;

                {
                    // The package name goes under the same key this fragment reads for its own
                    // argument.
                    Bundle argsBundle = new Bundle();
                    argsBundle.putString("arg_wallpaper_packagename", argWallpaperPackageName);
                    fragment.setArguments(argsBundle);
                }
                return (fragment instanceof LibgdxNestableFragment) ? (LibgdxNestableFragment) fragment : null;
            } else {
                return null;
            }
        } catch (ClassNotFoundException eNotFound) {
            Log.e(TAG, "createLibgdxPreviewFragment", eNotFound);
            return null;
        } catch (IllegalAccessException | InstantiationException eInstantiate) {
            Log.e(TAG, "createLibgdxPreviewFragment", eInstantiate);
            return null;
        } catch (Exception e) {
            FirebaseHelper.logException(e);
            return null;
        }
    }

    /**
     * A call while downloading is set returns at once. Every state the stream emits goes to
     * onVfxDownloadState, which clears the flag on a final state; stream errors go to the static
     * logger.
     */
    private void downloadVfxResources(Context context, String title, String type, String url) {
        if (downloading) return;
        downloading = true;
        WallpaperUtils.downloadWallpaper(context, title, type, url)
                .subscribe(downloadResultConsumer, ERROR_CONSUMER);
    }

    /**
     * On first use, shrinks the circle view's layout to a 1 dp square and caches four times the
     * larger screen side in pixels; on a 1080 x 2340 px screen that is 2340 * 4 = 9360.
     */
    private float getCircleScale() {
        boolean isInitializeNeeded = circleScale == 0;
        if (isInitializeNeeded) {
            cameraHintBackground.getLayoutParams().width = (int) ResolutionUtils.dpToPx(requireContext(), 1f);
            cameraHintBackground.getLayoutParams().height = (int) ResolutionUtils.dpToPx(requireContext(), 1f);
            final DisplayMetrics displaymetrics = ResolutionUtils.getDisplayMetrics(requireContext());
            // large enough for the 1dp circle to cover the whole screen
            circleScale = Math.max(displaymetrics.widthPixels, displaymetrics.heightPixels) * 4;
        }
        return circleScale;
    }

    private static void logDownloadError(Throwable e) {
        Log.e(TAG, "downloadVfxResources", e);
    }

    /**
     * Picking the applied index returns before anything else, which is also how the unchanged side
     * of a replayed pending pair is skipped. Out-of-range indexes fall back to 0, the NONE entry.
     * A locked effect records its title and both pending indexes, opens the unlock dialog and logs
     * the click, leaving the current effect in place.
     */
    private void selectOverlayEffect(Integer index) {
        if (index.intValue() == overlayIndex) return;
        if (index < 0) index = 0;
        if (index >= overlayEffects.size()) index = 0;
        VfxServerEffect effect = overlayEffects.get(index);
        Context context = requireContext();

        if (VfxUnlockable.isLocked(context, effect)) {
            pendingEffectTitle = effect.getTitle();
            pendingOverlayIndex = index;
            pendingTouchIndex = touchIndex;
            promptUnlock();
            firebaseEvents.sendVfxClickLocked(effect.getTitle());
            return;
        }

        String title = effect.getTitle();
        String downloadPath = "vfx" + File.separator + "overlay" + File.separator + title;
        // NONE needs no files. Any other effect without downloaded resources starts a download and
        // returns; the selection completes later when onVfxDownloadState reselects the pending
        // indexes. While another download runs, it is ignored and the pending indexes stay.
        if (!effect.isNone() && !WallpaperUtils.isDownloaded(context, downloadPath)) {
            if (downloading) return;
            pendingOverlayIndex = index;
            pendingTouchIndex = touchIndex;
            String url = effect.getVfxResUrl(context);
            downloadVfxResources(context, title, "overlay", url);
            if (overlayAdapter != null) {
                overlayAdapter.setItemLoading(index, true);
            }
            return;
        }

        // == and != bind equally and from left to right, so (i == index) is compared with the
        // stored flag and only items whose state changes are written; moving from 2 to 4 rewrites
        // items 2 and 4. The whole grid is then redrawn.
        for (int i = 0; i < overlayItems.size(); i++) {
            VfxItem item = overlayItems.get(i);
            if (i == index != item.selected) {
                item.selected = i == index;
            }
        }
        overlayAdapter.notifyDataSetChanged();
        overlayIndex = index;
        loadOverlayParticle(effect);
    }

    /**
     * Same steps as selectOverlayEffect on the touch list, with files under vfx/touch/title.
     */
    private void selectTouchEffect(Integer index) {
        if (index.intValue() == touchIndex) return;
        if (index < 0) index = 0;
        if (index >= touchEffects.size()) index = 0;
        VfxServerEffect effect = touchEffects.get(index);
        Context context = requireContext();

        if (VfxUnlockable.isLocked(context, effect)) {
            pendingEffectTitle = effect.getTitle();
            pendingTouchIndex = index;
            pendingOverlayIndex = overlayIndex;
            promptUnlock();
            firebaseEvents.sendVfxClickLocked(effect.getTitle());
            return;
        }

        String title = effect.getTitle();
        String downloadPath = "vfx" + File.separator + "touch" + File.separator + title;
        if (!effect.isNone() && !WallpaperUtils.isDownloaded(context, downloadPath)) {
            if (downloading) return;
            pendingTouchIndex = index;
            pendingOverlayIndex = overlayIndex;
            String url = effect.getVfxResUrl(context);
            downloadVfxResources(context, title, "touch", url);
            if (touchAdapter != null) {
                touchAdapter.setItemLoading(index, true);
            }
            return;
        }

        for (int i = 0; i < touchItems.size(); i++) {
            VfxItem item = touchItems.get(i);
            if (i == index.intValue() != item.selected) {
                item.selected = i == index.intValue();
            }
        }
        touchAdapter.notifyDataSetChanged();
        touchIndex = index;

        loadTouchEffectParticle(effect);

        // Only a real touch effect, index above 0, offers the swipe hint; picking NONE does not.
        if (index > 0) {
            showSwipeHintIfNeeded();
        }
    }

    /**
     * Runs for each renderer touch while the fragment is resumed; a touch during the swipe frame
     * animation ends the hint.
     */
    private void onStageTouched(MotionEvent motionEvent) {
        if (hintAnimation != null && hintAnimation.isRunning()) {
            stopHintAnimation();
        }
    }

    private static void logStreamError(Throwable throwable) {
        Log.e(TAG, "throwableConsumer", throwable);
    }

    /**
     * Declared to throw because it calls Consumer.accept. A finished state and a successful state
     * are tested separately, and a finished state is handled as a failure with an error toast. On
     * success the flag and spinner are cleared and both pending selections replayed: with
     * pendingOverlayIndex 3 and pendingTouchIndex equal to touchIndex, overlay effect 3, now
     * downloaded, is applied and the touch call returns early.
     */
    private void onVfxDownloadState(WallpaperDownloadState state) throws Exception {
        Log.d(TAG, "onReceiveVfxDownloadState - state.progress " + state.progress + " state.success " + state.success);
        // Download states that arrive while the fragment is not resumed are dropped, which avoids
        // requireContext and view access when the fragment is detached or stopped. A final state
        // still clears the downloading flag and the item's spinner, so later downloads can start.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            if (!state.isInProgress()) {
                downloading = false;
                refreshSelectedTab();
            }
            return;
        }

        Context context = requireContext();

        if (state.isFinished()) {
            Toast.makeText(context, "Error downloading resources. Please try again.", Toast.LENGTH_LONG).show();
            downloading = false;
            refreshSelectedTab();
        }
        if (state.isSuccess()) {
            downloading = false;
            refreshSelectedTab();
            overlaySelectConsumer.accept(pendingOverlayIndex);
            touchSelectConsumer.accept(pendingTouchIndex);
        }
        // lastProgressTime starts at 0, so the first in-progress state with progress above 0 sets
        // it; after that it is refreshed only when more than 2500 ms have passed since the last
        // update.
        boolean isInProgress = state.isInProgress();
        boolean isDownloaded = state.progress > 0;
        boolean isWeakNetwork = System.currentTimeMillis() - lastProgressTime > 2500;
        if (isInProgress) {
            if (isDownloaded && isWeakNetwork) {
                lastProgressTime = System.currentTimeMillis();
            }
        }
    }
    private long lastProgressTime;

    /**
     * Only records the reward; onResume performs the unlock when the fragment is resumed again.
     */
    private void onRewardEarned(RewardItem item) {
        rewardEarned = true;
    }

    /**
     * READY closes the unlock dialog and shows the loaded ad. ERROR closes the dialog and unlocks
     * the pending effect without a video. Other statuses are ignored.
     */
    private void onAdStatusChanged(AdStatus status) {
        switch (status) {
            case READY:
                dismissUnlockDialog();
                rewardedLoader.showAd(getActivity());
                break;
            case ERROR:
                dismissUnlockDialog();
                unlockPendingEffect();
                break;
            default:
                break;
        }
    }

    /**
     * Only the positive button starts an ad load, after which the ad status observer takes over;
     * any other result leaves the effect locked.
     */
    private void onUnlockDialogResult(SimpleDialog.Result result) {
        if (SimpleDialog.Result.BUTTON_POSITIVE.equals(result)) {
            rewardedLoader.loadAd();
        }
    }

    private final Consumer<SimpleDialog.Result> dialogResultConsumer = result -> onUnlockDialogResult(result);

    /**
     * Setting selectedTab to -1 before the toggle forces its opening branch, so this always shows
     * the overlay grid and expands the sheet, whatever tab was open.
     */
    private void clearTabSelection() {
        selectedTab = -1;
        toggleOverlayTab();
    }

    /**
     * A null config hides the sheet list and the tab switcher. Otherwise each effect list must
     * hold at least one entry, since its first element is read. When that entry is not NONE, a
     * NONE entry is inserted at index 0, so server effect k moves to index k + 1. The saved pair
     * is restored before the items are built so the right items start selected, and one second
     * later the overlay tab opens.
     */
    private void onConfigLoaded(VfxServerConfig config) {
        if (config == null) {
            bottomSheetList.setVisibility(View.GONE);
            effectsSwitcher.setVisibility(View.GONE);
            return;
        }
        bottomSheetList.setVisibility(View.VISIBLE);
        effectsSwitcher.setVisibility(View.VISIBLE);
        overlayEffects = config.getOverlayVfxEffects();
        if (!overlayEffects.get(0).isNone()) overlayEffects.add(0, VfxServerEffect.NONE());
        touchEffects = config.getTouchVfxEffects();
        if (!touchEffects.get(0).isNone()) touchEffects.add(0, VfxServerEffect.NONE());
        restoreSavedVfx();
        buildVfxItems();
        overlayAdapter.setItems(overlayItems);
        touchAdapter.setItems(touchItems);
        new Handler(Looper.getMainLooper()).postDelayed(() -> clearTabSelection(), 1000);
    }

    /**
     * Returns an empty string when there are no arguments or the key is absent. newInstance stores
     * the name with putSerializable, and getString still returns it because the stored value is a
     * String.
     */
    private String getArgWallpaperPackageName() {
        if (getArguments() == null) {
            return "";
        }

        if (!getArguments().containsKey("arg_wallpaper_packagename")) {
            return "";
        }

        return getArguments().getString("arg_wallpaper_packagename", "");
    }

    private void onApplyClicked(View v) {
        applySelectedPackage();
    }

    private void onBackClicked(View v) {
        goBack();
    }

    private void onDimensionToggleClicked(View v) {
        toggleBottomSheet();
    }

    private void onOverlayIconClicked(View v) {
        toggleOverlayTab();
    }

    private void onTouchIconClicked(View v) {
        toggleTouchTab();
    }

    /**
     * executePendingTransactions runs the child commit from onViewCreated if it is still queued,
     * so the tag lookup can find the renderer. The status dot is tinted by whether the particle
     * name is non-empty, and the particle is forwarded only when the renderer exists;
     * loadBackgroundParticle does the same for the overlay layer.
     */
    private void loadTouchParticle(VfxParticle touchParticle) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(LIBGDX_PREVIEW_FRAGMENT);
        tintTouchStatus(!touchParticle.name.equals(""));

        if (fragment instanceof LibgdxNestableFragment) {
            LibgdxNestableFragment libgdxFragment = (LibgdxNestableFragment) fragment;
            libgdxFragment.loadTouchParticle(touchParticle);
        }
    }

    private void onOverlayButtonClicked(View v) {
        toggleOverlayTab();
    }

    private void onTouchButtonClicked(View v) {
        toggleTouchTab();
    }

    private void loadBackgroundParticle(VfxParticle bgParticle) {
        getChildFragmentManager().executePendingTransactions();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(LIBGDX_PREVIEW_FRAGMENT);
        tintOverlayStatus(!bgParticle.name.equals(""));

        if (fragment instanceof LibgdxNestableFragment) {
            LibgdxNestableFragment libgdxFragment = (LibgdxNestableFragment) fragment;
            libgdxFragment.loadBackgroundParticles(bgParticle);
        }
    }

    /**
     * NONE maps to VfxParticle.EMPTY; any other effect reads its particle config from the overlay
     * files stored for its title.
     */
    private void loadOverlayParticle(VfxServerEffect effect) {
        VfxParticle particle = VfxParticle.EMPTY;
        if (!effect.isNone()) {
            particle = VfxParticleConfigFile.readVfxParticleConfig(requireContext(), effect.getTitle(), "overlay");
        }
        loadBackgroundParticle(particle);
    }

    private void loadTouchEffectParticle(VfxServerEffect effect) {
        VfxParticle particle = VfxParticle.EMPTY;
        if (!effect.isNone()) {
            particle = VfxParticleConfigFile.readVfxParticleConfig(requireContext(), effect.getTitle(), "touch");
        }
        loadTouchParticle(particle);
    }

    /**
     * Reads the pair saved for this package. A missing entry or "none" leaves that index at its
     * current value, 0 on a fresh fragment, and leaves the dot grey. Only indexes and tints change
     * here; no particle is sent to the renderer.
     */
    private void restoreSavedVfx() {
        VfxConfigFile cfg = VfxConfigFile.load(getVfxConfigPath());
        if (cfg.hasOverlayVfx() && !cfg.overlayVfx.equals("none")) {
            overlayIndex = VfxLibrary.indexOfEffect(overlayEffects, cfg.overlayVfx);
            tintOverlayStatus(true);
        }
        if (cfg.hasTouchVfx() && !cfg.touchVfx.equals("none")) {
            touchIndex = VfxLibrary.indexOfEffect(touchEffects, cfg.touchVfx);
            tintTouchStatus(true);
        }
    }

    /**
     * Delegates to the activity's back handling; nothing happens once getActivity returns null
     * after detaching.
     */
    private void goBack() {
        ComponentActivity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    public static WallpaperPreviewFragment newInstance(final String packageName) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("arg_wallpaper_packagename", packageName);

        final WallpaperPreviewFragment fragment = new WallpaperPreviewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A second tap on the open overlay tab closes it: both buttons go idle, selectedTab becomes -1
     * and the sheet hides. Otherwise the overlay grid replaces the touch grid and the sheet is
     * expanded if it is not already; toggleTouchTab mirrors this for tab 1.
     */
    private void toggleOverlayTab() {
        if (selectedTab == 0) {
            overlayButton.setBackgroundColor(idleColor);
            touchButton.setBackgroundColor(idleColor);
            selectedTab = -1;
            setSheetOpen(false);
            return;
        }
        selectedTab = 0;
        overlayButton.setBackgroundColor(selectedColor);
        touchButton.setBackgroundColor(idleColor);
        overlayRecycler.setVisibility(View.VISIBLE);
        touchRecycler.setVisibility(View.GONE);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void toggleTouchTab() {
        if (selectedTab == 1) {
            overlayButton.setBackgroundColor(idleColor);
            touchButton.setBackgroundColor(idleColor);
            selectedTab = -1;
            setSheetOpen(false);
            return;
        }
        selectedTab = 1;
        overlayButton.setBackgroundColor(idleColor);
        touchButton.setBackgroundColor(selectedColor);
        overlayRecycler.setVisibility(View.GONE);
        touchRecycler.setVisibility(View.VISIBLE);
        if (bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Reached from onResume after a reward and from an ad error; it acts only when a locked effect
     * was picked and its title recorded.
     */
    private void unlockPendingEffect() {
        if (StringUtils.isNotEmpty(pendingEffectTitle)) {
            unlockVfxAfterVideo(pendingEffectTitle);
            firebaseEvents.sendVfxUnlocked(pendingEffectTitle);
        }
    }

    /**
     * The circle, swipe image and text come in together. The frame animation set as the image
     * background then plays for twice the value Utils.getTotalDuration reports, so 1000 ms
     * reported gives a 2000 ms hold. A 600 ms pause, the exit, a 300 ms pause and the circle
     * shrink follow.
     */
    private void playSwipeHintAnimation() {
        Animator scaleIn = createScaleInAnimator();
        scaleIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintBackground.setVisibility(View.VISIBLE);
            }
        });
        Animator scaleOut = createScaleOutAnimator();
        scaleOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintBackground.setVisibility(View.GONE);
            }
        });
        Animator tapHintIn = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, hintOffset, 0f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        ).setDuration(500);
        Animator tapHintOut = ObjectAnimator.ofPropertyValuesHolder(cameraTapImage,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -hintOffset),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)
        ).setDuration(500);
        Animator hintIn = createHintFadeInAnimator();
        Animator hintOut = createHintFadeOutAnimator();
        tapHintIn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cameraHintText.setText(R.string.vfx_hint_swipe_vfx_touch);
                cameraHintText.setVisibility(View.VISIBLE);
                cameraTapImage.setVisibility(View.VISIBLE);
            }
        });
        tapHintOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cameraHintText.setVisibility(View.GONE);
                cameraTapImage.setVisibility(View.GONE);
                cameraTapImage.setBackgroundResource(0);
                swipeHintShown = true;
                // Animators keep running regardless of the fragment, and requireContext would
                // throw once it is detached, so completion is stored only while it is added.
                if (isAdded()) {
                    ThemeSettings.setVfxTouchHintComplete(requireContext(), true);
                }
            }
        });
        // The image source is cleared so only the animated background shows; the cast relies on
        // that drawable resource being a frame animation.
        this.cameraTapImage.setImageResource(0);
        this.cameraTapImage.setBackgroundResource(R.drawable.animation_swipe_hint2);
        this.hintAnimation = (AnimationDrawable) this.cameraTapImage.getBackground();
        long animationTotalDuration = Utils.getTotalDuration(this.hintAnimation);
        ValueAnimator delayAnim = this.createDelay(animationTotalDuration * 2);
        delayAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                hintAnimation.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hintAnimation.stop();
            }
        });
        AnimatorSet hintAnim = new AnimatorSet();
        hintAnim.playTogether(scaleIn, tapHintIn, hintIn);
        AnimatorSet unHintAnim = new AnimatorSet();
        unHintAnim.playTogether(tapHintOut, hintOut);
        AnimatorSet masterAnim = new AnimatorSet();
        masterAnim.playSequentially(hintAnim, delayAnim, createDelay(600), unHintAnim, createDelay(300), scaleOut);
        masterAnim.start();
    }

    /**
     * Builds new item lists, one item per effect in the same order. The item at the applied index
     * is marked selected, and each item takes its effect's lock state, icon URL and NONE flag.
     * Because the lists are new objects, callers pass them to the adapters again, as
     * onConfigLoaded does.
     */
    private void buildVfxItems() {
        Context context = requireContext();
        overlayItems = new ArrayList<>();
        int i = -1;
        for (VfxServerEffect overlayEffect : overlayEffects) {
            i++;
            VfxItem item = new VfxItem();
            item.selected = overlayIndex == i;
            item.locked = VfxUnlockable.isLocked(context, overlayEffect);
            item.iconUrl = overlayEffect.getVfxIconUrl(getContext());
            item.isNone = overlayEffect.isNone();
            item.effect = overlayEffect;
            overlayItems.add(item);
        }

        i = -1;
        touchItems = new ArrayList<>();
        for (VfxServerEffect touchEffect : touchEffects) {
            i++;
            VfxItem item = new VfxItem();
            item.selected = touchIndex == i;
            item.locked = VfxUnlockable.isLocked(context, touchEffect);
            item.iconUrl = touchEffect.getVfxIconUrl(getContext());
            item.isNone = touchEffect.isNone();
            item.effect = touchEffect;
            touchItems.add(item);
        }
    }

    private void resetTabBackgrounds() {
        overlayButton.setBackgroundColor(idleColor);
        touchButton.setBackgroundColor(idleColor);
    }

    /**
     * Both view models come from the activity's store, so the rewarded loader and the effect
     * config are shared with other fragments of that activity. packageName is read here because
     * onViewCreated and getVfxConfigPath depend on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseEvents = new FirebaseEventsHelper(requireContext());
        rewardsViewModel = new ViewModelProvider(requireActivity()).get(RewardsViewModel.class);
        previewViewModel = new ViewModelProvider(requireActivity()).get(WallpaperPreviewViewModel.class);
        rewardedLoader = rewardsViewModel.getRewardedLoader();
        rewardedLoader.getRewardEarned().observe(this, rewardObserver);
        rewardedLoader.getAdStatus().observe(this, adStatusObserver);
        packageName = getArgWallpaperPackageName();
        packageSlug = Utility.toShortName(packageName);
        hintOffset = ResolutionUtils.dpToPx(requireContext(), 30f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallpaper_preview, container, false);
    }

    /**
     * Removes the sheet callback added in onResume before the views are released.
     */
    @Override
    public void onDestroyView() {
        bottomSheet.removeBottomSheetCallback(sheetCallback);
        if (viewDisposable != null && !viewDisposable.isDisposed()) {
            viewDisposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * Replaces the full-screen window setup of onResume: it clears the no-limits flag and sets a
     * stable layout that is laid out as if the navigation bar were hidden. On Android 9 and later
     * it lets content extend into the cutout.
     */
    @Override
    public void onPause() {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        }
        super.onPause();
    }

    /**
     * Each resume subscribes afresh to both adapters' item clicks and, when present, the
     * renderer's touch stream. AutoDispose ends these at onPause, so clicks are handled only while
     * resumed. A reward recorded while paused becomes an unlock here.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getActivity().getWindow();
        Utility.setLayoutNoLimits(window);
        Utility.hideSystemUi(window);
        bottomSheet.addBottomSheetCallback(sheetCallback);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }
        overlayAdapter.getItemClicks().as(AutoDispose.autoDisposable(lifecycleScopeProvider))
                .subscribe(overlaySelectConsumer, errorConsumer);
        touchAdapter.getItemClicks().as(AutoDispose.autoDisposable(lifecycleScopeProvider))
                .subscribe(touchSelectConsumer, errorConsumer);
        if (touchEventStream != null) {
            // Touch events are moved to the main thread because onStageTouched works on views.
            touchEventStream.observeOn(AndroidSchedulers.mainThread())
                    .as(AutoDispose.autoDisposable(lifecycleScopeProvider))
                    .subscribe(touchEventConsumer, errorConsumer);
        }
        if (rewardEarned) {
            rewardEarned = false;
            unlockPendingEffect();
        }
    }

    /**
     * The renderer is created only on a fresh start; after recreation the child fragment manager
     * restores it under the same tag. The sheet starts hidden and hideable, so it appears only
     * when a tab opens, the config loads or the camera hint ends.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            LibgdxNestableFragment libgdxFragment = WallpaperPreviewFragment.createLibgdxFragment(packageName);
            if (libgdxFragment != null) {
                Log.d(TAG, "libgdxPreviewFragment created");
                touchEventStream = libgdxFragment.getTouchEventStream();
                getChildFragmentManager().beginTransaction().replace(R.id.wp_preview_renderer, libgdxFragment.fragment(), LIBGDX_PREVIEW_FRAGMENT).commit();
            } else {
                Log.d(TAG, "libgdxPreviewFragment missing");
            }
        }

        overlayButton = view.findViewById(R.id.btn_vfx_overlay);
        touchButton = view.findViewById(R.id.btn_vfx_touch);
        dimensionToggle = view.findViewById(R.id.vfx_dimension_toggle);
        bottomSheetList = view.findViewById(R.id.bottom_sheet_vfx_list);
        effectsSwitcher = view.findViewById(R.id.effects_switcher);
        View applyButton = view.findViewById(R.id.apply_button);
        View backButton = view.findViewById(R.id.wp_preview_back);
        hintImage = view.findViewById(R.id.wp_preview_hint);
        hintBackground = view.findViewById(R.id.wp_preview_hint_bg);
        hintBackground.setVisibility(View.GONE);
        bottomSheet = BottomSheetBehavior.from(bottomSheetList);
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        applyButton.setOnClickListener(v -> onApplyClicked(v));
        backButton.setOnClickListener(v -> onBackClicked(v));
        overlayStatus = view.findViewById(R.id.overlay_status);
        touchStatus = view.findViewById(R.id.touch_status);
        dimensionToggle.setOnClickListener(v -> onDimensionToggleClicked(v));
        overlayButton.setOnClickListener(v -> onOverlayIconClicked(v));
        touchButton.setOnClickListener(v -> onTouchIconClicked(v));
        cameraHintBackground = view.findViewById(R.id.wp_preview_hint_camera_bg);
        cameraTapImage = view.findViewById(R.id.wp_preview_hint_camera_tap);
        cameraHintText = view.findViewById(R.id.wp_preview_hint_camera_text);
        cameraHintBackground.setVisibility(View.GONE);
        cameraTapImage.setVisibility(View.GONE);
        cameraHintText.setVisibility(View.GONE);
        rotateOpen = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateOpen.setDuration(100);
        rotateOpen.setFillAfter(true);
        rotateClose = new RotateAnimation(180, 359, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateClose.setDuration(100);
        rotateClose.setFillAfter(true);

        setupRecyclers(view);
        hideDebugControls(view);

        // onConfigLoaded uses the adapters and sheet views, so it is observed only after they are
        // set up; the view lifecycle owner detaches the observer together with the view.
        previewViewModel.getVfxConfig().observe(getViewLifecycleOwner(), configObserver);

        firebaseEvents.sendShowScreen(packageSlug);
        // Gives the repository the application context before asking it to fetch installed apps.
        InstalledAppRepository.get().setContext(getContext().getApplicationContext());
        InstalledAppRepository.get().fetchInstalledApps("Wallpaper Preview");

        // Camera-type packages keep the sheet hidden and play the tap hint, whose end expands the
        // sheet.
        if (AppManager.getInstance(getContext()).getAppByPackageName(packageName).isTypeCamera()) {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
            playCameraHintAnimation();
        }
    }
}
