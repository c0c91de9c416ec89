/*
 * Shows a looping video preview of the live wallpaper paired in the saved config, with buttons to
 * set a static wallpaper or to apply or download the paired live wallpaper. onViewCreated reads
 * the paired short name and video file from ConfigResponse, then wires the buttons, the optional
 * horizontal gallery and the native ad observer. onResume restarts playback and onStop pauses it.
 * A loading overlay and a thumbnail cover the video until the player reports that rendering has
 * started, and the thumbnail returns if playback fails. The apply button label is recomputed on
 * resume and on bus events, which arrive only between onResume and onPause.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.BackInterstitialViewModel;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManager;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.events.OpenMoreLiveWallpapersEvent;

import java.util.List;

public class WallpaperGalleryFragment extends BaseFragment {

    private WallpaperGalleryAdapter adapter;
    private RecyclerView wallpaperListView;
    private TextView applyLwButton;
    /**
     * Name of the preview video under the server's videos folder. It is set in onViewCreated
     * before setUpVideoView builds the URI from it.
     */
    private String videoFileName;
    /**
     * Short name of the paired live wallpaper from the config. It stays null when the config has
     * no pairing, and the apply button then takes its no-pairing branch.
     */
    private String pairedName;

    private WallpaperViewModel wallpaperViewModel;
    private BackInterstitialViewModel backInterstitialViewModel;
    private AdmobNativePresenter nativeAdPresenter;
    /**
     * Stays null when the device cannot play video, so every playback call below checks it first.
     */
    @Nullable private VideoView videoView;
    private View blackOverlayView;
    private ImageView thumbnailView;
    private View loadingView;
    private ViewGroup nativeAdContainer;
    /**
     * Backing list for the gallery adapter. Items are cast to AppAttrib on click, and
     * setUpThemesList skips the gallery while this is null or empty.
     */
    private List wallpapers;
    private FirebaseAnalytics analytics;

    /**
     * The listener is given the MediaPlayer only once it is prepared, so looping and the info
     * listener can be set only here.
     */
    private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Log.d("WallpaperGallery", "onPrepared");
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    Log.d("WallpaperGallery", "onInfo what " + what + " extra " + extra);
                    // Only the rendering-start event removes the loading overlay and the
                    // thumbnail. Returning true marks it handled, and other events fall through
                    // with false.
                    if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                        hideLoadingViews();
                        hideThumbnail();
                        return true;
                    }
                    return false;
                }
            });
        }
    };

    private final WallpaperGalleryAdapter.OnItemClickListener onItemClickListener = new WallpaperGalleryAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Log.d("WallpaperGallery", "onItemClick - position " + position);
            // The list is raw, so each item must be an AppAttrib or the cast throws.
            WallpaperDetailFragment detailFragment = WallpaperDetailFragment.newInstance((AppAttrib) wallpapers.get(position));
            // Swaps the detail screen into the activity's content container and adds it to the
            // back stack, so Back returns to this gallery.
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_simple_content, detailFragment)
                    .addToBackStack(null)
                    .commit();
        }
    };

    private final Observer<NativeAdResult> nativeAdObserver = new Observer<NativeAdResult>() {
        @Override
        public void onChanged(NativeAdResult nativeAdResult) {
            displayNative(nativeAdResult);
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_wallpaper_gallery;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.wallpapers_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Otto calls this only while the fragment is registered on GlobalEventBus, that is, between
     * onResume and onPause.
     */
    @Subscribe()
    public void onDownloadEvent(DialogDissmisedEvent dialogDissmisedEvent) {
        // Matches the event's package, reduced to a short name, against pairedName. When
        // pairedName is null, equals is false and the label is left as it is.
        if (dialogDissmisedEvent != null && !StringUtils.isEmpty(dialogDissmisedEvent.packageName) &&
                        Utility.toShortName(dialogDissmisedEvent.packageName).equals(pairedName)) {
            updateApplyText();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_more) {
            // Stores which screen opened the install flow before the event is posted, so the code
            // that handles the install can read where it came from.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("install_lw_location", "set_wallpaper").apply();
            Bundle bundle = new Bundle();
            bundle.putString("action", "Show");
            bundle.putString("label", "set_wallpaper");
            analytics.logEvent("install_wave_lw_dialog", bundle);
            openMoreWallpapers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the register call in onResume, so bus events never reach the fragment while
        // it is paused.
        GlobalEventBus.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("WallpaperGallery", "onResume");
        GlobalEventBus.register(this);

        // After onStop paused the video, the loading overlay is shown again until the info
        // listener sees rendering start.
        if (videoView != null) {
            showVideoView();
            if (!videoView.isPlaying()) {
                showLoadingViews();
                videoView.start();
            }
        }

        // Refreshes the label in case the wallpaper was downloaded while this screen was not in
        // front.
        updateApplyText();
    }

    /**
     * Uses the same package name as the apply click handler, so the label always matches the
     * branch a click will take: "Apply" when resources exist, otherwise "Download".
     */
    private void updateApplyText() {
        String packageName = "com.privolor.livewallpaper." + pairedName;
        final boolean isDownloaded = AppDiskManager.appResourcesExist(getContext(), packageName, pairedName);
        applyLwButton.setText(isDownloaded ?
                R.string.apply :
                R.string.download_livewallpaper);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pausing rather than stopping keeps the VideoView's source, so onResume can call start
        // again.
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        nativeAdContainer = view.findViewById(R.id.native_ad_container);
        // Default preview video, used when the config is empty or has no paired wallpaper. For
        // example, a paired short name of "waves" yields "waves.mp4" and pairedName "waves".
        videoFileName = "defaultlivewallpaper.mp4";
        ConfigResponse config = ConfigResponse.load(getActivity());
        if (!config.isEmpty() && config.hasPairedLW()) {
            pairedName = config.pairedLW.shortname;
            videoFileName = config.pairedLW.shortname + ".mp4";
        }

        // Without video support, videoView stays null, the static thumbnail is shown instead, and
        // its parent's background is made transparent.
        if (Utility.isVideoSupported(getActivity())) {
            setUpVideoView(view);
        } else {
            ImageView imageView = view.findViewById(R.id.imgWallpaperThumb);
            imageView.setVisibility(View.VISIBLE);
            RelativeLayout backgroundLayout = (RelativeLayout) imageView.getParent();
            backgroundLayout.setBackgroundColor(Color.TRANSPARENT);
        }

        view.findViewById(R.id.fragment_wallpaper_apply_sw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("option", "final");
                analytics.logEvent("click_set_static_wallpaper", bundle);
                Main.shareWallpaperThumb(getContext());
            }
        });

        // Bound here, before onResume runs, because updateApplyText writes to it on every resume.
        applyLwButton = view.findViewById(R.id.fragment_wallpaper_apply_lw);
        applyLwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Three outcomes. With no pairing, either open the installed wallpaper package or
                // ask for more wallpapers. With a pairing whose resources are on disk, apply it.
                // Otherwise, offer the download dialog.
                if (StringUtils.isEmpty(pairedName)) {
                    if (Main.isPackageInstalled(getContext(), Constants.LIVE_WALLPAPER_PACKAGE)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("label", "apply_default_lw_no_pairing");
                        analytics.logEvent("buttonClick", bundle);
                        Main.openBestLiveWallpaper(getContext());
                    } else {
                        openMoreWallpapers();
                    }
                } else {
                    String LW_PACKAGE_PREFIX = "com.privolor.livewallpaper";
                    String packageName = LW_PACKAGE_PREFIX + "." + pairedName;
                    String name = pairedName;
                    if (AppDiskManager.appResourcesExist(getContext(), packageName, name)) {
                        Log.d("WallpaperGallery", "resources for " + name + " already exist. Skipping.");
                        Bundle bundle = new Bundle();
                        bundle.putString("label", "apply_default_lw");
                        analytics.logEvent("buttonClick", bundle);
                        // Applying is left to whichever bus subscriber handles OnApplyPackage.
                        // This fragment only announces the package name.
                        GlobalEventBus.getInstance().post(new OnApplyPackage(packageName));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("label", "download_default_lw");
                        analytics.logEvent("buttonClick", bundle);
                        // The dismiss of this dialog is expected to post DialogDissmisedEvent,
                        // which refreshes the button label through onDownloadEvent.
                        DownloadThemeDialogWithAd.newInstance(packageName, false)
                                .show(getFragmentManager(), "WallpaperGallery");
                    }
                }
            }
        });

        //themes list
        setUpThemesList(view);


        Bundle bundle = new Bundle();
        bundle.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", bundle);

        // The view models are scoped to the activity, so other fragments of the same activity
        // share them. The observer is bound to the view lifecycle, so it detaches when this view
        // is destroyed.
        if (getActivity() != null) {
            wallpaperViewModel = ViewModelProviders.of(getActivity()).get(WallpaperViewModel.class);
            wallpaperViewModel.getNativeAdResult().observe(getViewLifecycleOwner(), nativeAdObserver);
            backInterstitialViewModel = ViewModelProviders.of(getActivity()).get(BackInterstitialViewModel.class);
        }
        // Created after the view models, on every view creation.
        nativeAdPresenter = new AdmobNativePresenter(getContext());
    }

    /**
     * On error the result is left as it is. Otherwise load is triggered once, only when the ad is
     * neither loaded nor already loading, so repeated emissions do not start duplicate loads.
     */
    private void displayNative(NativeAdResult nativeAdResult) {
        Log.d("WallpaperGallery", "displayNative");

        if (nativeAdResult.isError()) {
            Log.d("WallpaperGallery", "displayNative - error. Skipping.");
            return;
        }

        if (!nativeAdResult.isLoaded() && !nativeAdResult.isLoading()) {
            nativeAdResult.load();
        }
    }

    private void setUpVideoView(View view) {
        videoView = view.findViewById(R.id.keyboardVV);
        blackOverlayView = view.findViewById(R.id.step_2_hide_black_video);
        thumbnailView = view.findViewById(R.id.imgWallpaperThumb);
        loadingView = view.findViewById(R.id.loadingVideoView);

        // size the video from the player height, keeping a fixed aspect ratio
        float desiredVideoHeight = getResources().getDimension(R.dimen.lw_video_player_height);
        // The height is rounded before the width is derived. For example, a dimension of 200.4 px
        // gives height 200, then 200 / 0.822 ≈ 243.3, and width 243.
        float height = Math.round(desiredVideoHeight);
        float computedWidth = height / 0.822f;
        int width = Math.round(computedWidth);
        Log.d("WallpaperGallery", "setUpVideoView - desiredVideoHeight "  + desiredVideoHeight + " computedWidth " + computedWidth +
                    " width " + width + " height " + height);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, (int)height);
        // Centred in its RelativeLayout parent, so the thumbnail and the overlay siblings can
        // cover it.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        videoView.setLayoutParams(layoutParams);

        Uri uri = buildVideoUri();
        Log.d("WallpaperGallery", "uri - " + uri);
        videoView.setVideoURI(uri);

        // Keeps the video surface below the window, so the overlay and thumbnail views can draw on
        // top of it.
        videoView.setZOrderOnTop(false);
        showVideoView();
        videoView.setOnPreparedListener(onPreparedListener);

        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own. The preview then falls back to the static thumbnail.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d("WallpaperGallery", "what: " + what + " extra: " + extra);
                hideVideoView();

                hideLoadingViews();
                showThumbnail();

                return true;
            }
        });

        // Initial state: the thumbnail is hidden and the loading overlay shown, until the player
        // reports either rendering start or an error.
        hideThumbnail();
        showLoadingViews();
    }

    private void setUpThemesList(final View view) {
        // With no wallpapers, the list view is left without an adapter or a layout manager.
        if (wallpapers == null || wallpapers.isEmpty()) {
            Log.d("WallpaperGallery", "setupThemesList - missing more wallpapers. Skipping.");
            return;
        }

        wallpaperListView = view.findViewById(R.id.wallpaper_gallery_list);
        // improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        wallpaperListView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        wallpaperListView.setLayoutManager(layoutManager);

        // specify an adapter
        adapter = new WallpaperGalleryAdapter(wallpapers);
        adapter.setOnItemClickListener(onItemClickListener);
        wallpaperListView.setAdapter(adapter);
    }

    /**
     * The view fields are bound only in setUpVideoView, so these helpers null-check and do nothing
     * when video is unsupported.
     */
    private void showLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (blackOverlayView != null) {
            blackOverlayView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (blackOverlayView != null) {
            blackOverlayView.setVisibility(View.GONE);
        }
    }

    private void hideThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.GONE);
        }
    }

    private void showThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
    }

    private void hideVideoView() {
        if (videoView == null) {
            return;
        }
        videoView.setVisibility(View.GONE);
    }

    private void showVideoView() {
        if (videoView == null) {
            return;
        }
        videoView.setVisibility(View.VISIBLE);
    }

    private Uri buildVideoUri() {
        // The URL is built from the base URL in AppSettings plus "videos/" plus videoFileName.
        String url = AppSettings.getBaseUrl(getContext()) + "videos/" + videoFileName;
        return Uri.parse(url);
    }

    private void openMoreWallpapers() {
        // The screen that lists more wallpapers is opened by a bus subscriber, not by this
        // fragment.
        GlobalEventBus.getInstance().post(new OpenMoreLiveWallpapersEvent());
    }
}
