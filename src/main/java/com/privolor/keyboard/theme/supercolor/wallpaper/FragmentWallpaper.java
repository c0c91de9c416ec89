/*
 * Shows a set-wallpaper screen with a looping preview video of the paired live wallpaper, or a
 * default video, streamed from the base URL. A black cover and a loading view stay up until the
 * first frame renders. A playback error, or a device that cannot play video, shows the thumbnail
 * instead. The live wallpaper button either opens the installed live wallpaper app or shows a
 * DownloadLiveWallpaperDialog with the video URL. The static button shares the wallpaper
 * thumbnail. Native ad results come from an activity-scoped WallpaperViewModel, and the back arrow
 * defers to BackInterstitialViewModel.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.BackInterstitialViewModel;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.Utility;

public class FragmentWallpaper extends BaseFragment {
    /**
     * The info listener is attached only once the player is prepared, so the loading cover cannot
     * be removed before preparation finishes.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer mp) {
            Log.d("FWallpaper", "onPrepared");
            mp.setLooping(true);
            mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                                     @Override
                                     public boolean onInfo(MediaPlayer mp, int what, int extra) {
                                         Log.d("FWallpaper", "onInfo what " + what + " extra " + extra);
                                         // Only the first-frame event removes the cover and the
                                         // thumbnail. Returning true marks that event as handled,
                                         // and every other info code returns false.
                                         if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                                             hideLoadingViews();
                                             hideThumbnail();
                                             return true;
                                         }
                                         return false;
                                     }
                                 }
            );
        }
    };
    private VideoView videoView;
    private ImageView thumbnailView;
    private View blackVideoCover;
    private View loadingView;
    /**
     * Set in onViewCreated to "defaultlivewallpaper.mp4", or to the paired wallpaper's short name
     * plus ".mp4".
     */
    private String videoFileName;
    private ViewGroup nativeAdContainer;
    private WallpaperViewModel wallpaperViewModel;
    private BackInterstitialViewModel backInterstitialViewModel;
    private AdmobNativePresenter nativePresenter;
    private FirebaseAnalytics analytics;
    /**
     * The observer is kept in a final field, so one instance is registered with the LiveData.
     */
    private final Observer<NativeAdResult> nativeAdObserver = new Observer<NativeAdResult>() {
        @Override
        public void onChanged(NativeAdResult adHolder) {
            displayNativeAd(adHolder);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back is handed to BackInterstitialViewModel rather than popping the screen here.
            backInterstitialViewModel.onBackPressed();
        }
    };

    private void showLoadingViews() {
        // The video-related views are bound only in setUpVideoView. On devices without video
        // support they stay null, hence the null checks in every show and hide helper.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        if (blackVideoCover != null) {
            blackVideoCover.setVisibility(View.VISIBLE);
        }
    }

    private void showThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.VISIBLE);
        }
    }

    private void showVideoView() {
        if (videoView == null) return;
        videoView.setVisibility(View.VISIBLE);
    }

    private String getVideoUri() {
        // For example, a base URL ending in "/" and the name "x.mp4" give base + "videos/x.mp4".
        // The same URL feeds the player and the download dialog.
        return AppSettings.getBaseUrl(getContext()) + "videos/" + videoFileName;

    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_step_2;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("FWallpaper", "onResume");
        // Playback resumes after onStop paused it. The loading cover goes back up only when the
        // view is not already playing.
        if (videoView != null) {
            showVideoView();
            if (!videoView.isPlaying()) {
                showLoadingViews();
                videoView.start();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.fragment_step_header_title)).setText(R.string.set_wallpaper);
        view.findViewById(R.id.fragment_step_header_description).setVisibility(View.GONE);
        view.findViewById(R.id.fragment_wallpaper_arrow_back).setOnClickListener(backClickListener);
        nativeAdContainer = view.findViewById(R.id.native_ad_container);

        videoFileName = "defaultlivewallpaper.mp4";
        ConfigResponse config = ConfigResponse.load(getActivity());
        // pairedLW is used only when the config is non-empty and reports a paired wallpaper.
        // Otherwise the default file name stays.
        if (!config.isEmpty() && config.hasPairedLW()) {
            videoFileName = config.pairedLW.shortname + ".mp4";
        }
        // Without video support, the thumbnail is shown instead. Its parent is made transparent,
        // and the cast assumes that parent is a RelativeLayout.
        if (Utility.isVideoSupported(getActivity())) {
            setUpVideoView(view);
        } else {
            ImageView imageView = view.findViewById(R.id.imgWallpaperThumb);
            imageView.setVisibility(View.VISIBLE);
            ((RelativeLayout) imageView.getParent()).setBackgroundColor(Color.TRANSPARENT);
        }
        Button staticWallpaper = view.findViewById(R.id.fragment_wallpaper_apply_sw);
        staticWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                params.putString("label", "apply_static_w");
                analytics.logEvent("buttonClick", params);
                Main.shareWallpaperThumb(getContext());
            }
        });

        Button liveWallpaper = view.findViewById(R.id.fragment_wallpaper_apply_lw);
        liveWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the live wallpaper app is installed, the click is logged and that app is
                // opened. Otherwise the download dialog is offered with the preview video URL.
                if (Main.isPackageInstalled(getContext(), Constants.LIVE_WALLPAPER_PACKAGE)) {
                    Bundle params = new Bundle();
                    params.putString("label", "apply_default_lw");
                    analytics.logEvent("buttonClick", params);
                    Main.openBestLiveWallpaper(getContext());
                } else {
                    showDownloadDialog(getVideoUri());
                }
            }
        });

        Bundle params = new Bundle();
        params.putString("Screen", "set_wallpaper");
        analytics.logEvent("Show_Screen", params);

        // Both view models are tied to the activity, so they are shared with other screens. They
        // stay null when there is no activity, and the back click then has no view model to call.
        if (getActivity() != null) {
            wallpaperViewModel = ViewModelProviders.of(getActivity()).get(WallpaperViewModel.class);
            // The observer gets the current result at once and then each new one while this
            // fragment is started.
            wallpaperViewModel.getNativeAdResult().observe(this, nativeAdObserver);
            backInterstitialViewModel = ViewModelProviders.of(getActivity()).get(BackInterstitialViewModel.class);
        }
        nativePresenter = new AdmobNativePresenter(getContext());
    }

    /**
     * An errored result is skipped. A load is started only when the result is neither loaded nor
     * loading, so repeated notifications do not start parallel loads.
     */
    private void displayNativeAd(NativeAdResult result) {
        Log.d("FWallpaper", "displayNative");
        if (result.isError()) {
            Log.d("FWallpaper", "displayNative - error. Skipping.");
            return;
        }
        if (!result.isLoaded() && !result.isLoading()) {
            result.load();
        }
    }

    private void hideLoadingViews() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (blackVideoCover != null) {
            blackVideoCover.setVisibility(View.GONE);
        }
    }

    private void hideThumbnail() {
        if (thumbnailView != null) {
            thumbnailView.setVisibility(View.GONE);
        }
    }

    private void hideVideoView() {
        if (videoView == null) return;
        videoView.setVisibility(View.GONE);
    }

    private void setUpVideoView(View view) {
        videoView = view.findViewById(R.id.keyboardVV);
        blackVideoCover = view.findViewById(R.id.step_2_hide_black_video);
        thumbnailView = view.findViewById(R.id.imgWallpaperThumb);
        loadingView = view.findViewById(R.id.loadingVideoView);

        float desiredVideoHeight = getResources().getDimension(R.dimen.lw_video_player_height);
        // The height is rounded first, then the width is derived from it. For example, a 411 px
        // height gives 411 / 0.822 = 500 px width.
        float computedHeight = Math.round(desiredVideoHeight);
        float computedWidth = (computedHeight / 0.822f);
        int w = Math.round(computedWidth);
        Log.d("FWallpaper", "setUpVideoView - desiredVideoHeight " + desiredVideoHeight + " computedWidth " + computedWidth + " width " + w + " height " + computedHeight);

        // The fixed size, centred in the parent, overrides whatever size the layout gave the view.
        RelativeLayout.LayoutParams videoViewParams = new RelativeLayout.LayoutParams(w, (int) computedHeight);
        videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        videoView.setLayoutParams(videoViewParams);
        Uri uri = Uri.parse(getVideoUri());
        videoView.setVideoURI(uri);
        videoView.setZOrderOnTop(false);
        showVideoView();
        videoView.setOnPreparedListener(preparedListener);
        // On any playback error, the video and the loading cover are hidden and the static
        // thumbnail is shown. Returning true stops further error handling by the player.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("FWallpaper", "what: " + what + " extra: " + extra);
                hideVideoView();
                hideLoadingViews();
                showThumbnail();
                return true;
            }
        });
        // The screen starts with the thumbnail hidden and the cover shown. The first-frame info
        // event reverses both.
        hideThumbnail();
        showLoadingViews();
    }

    public void showDownloadDialog(String url) {
        try {
            // Returns quietly when the fragment has no manager. Failures from show are logged and
            // reported rather than thrown.
            FragmentManager manager = getFragmentManager();
            if (manager == null) return;
            DownloadLiveWallpaperDialog dlg = DownloadLiveWallpaperDialog.newInstance(true, url);
            dlg.show(manager, "DownloadLWDialog");
        } catch (Exception e) {
            Log.e("FWallpaper", "popupInstallWave", e);
            FirebaseHelper.logException(e);
        }
    }
}
