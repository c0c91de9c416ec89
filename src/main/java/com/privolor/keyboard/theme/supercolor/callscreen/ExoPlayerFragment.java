/*
 * Plays a looping, controller-less video from a URL inside a fragment and falls back to a still
 * preview image when there is no URL, no network, a playback error, or no first frame within 8000
 * ms. Lifecycle callbacks drive initializePlayer and releasePlayer, which build and tear down an
 * ExoPlayer whose media is read through process-wide static HTTP, cache and database objects
 * created lazily under class-level locks. Listener callbacks and the preview loader report
 * progress as State values on a replaying subject that callers read through observeState, while
 * showLoadingProgress toggles the shutter view.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class ExoPlayerFragment extends Fragment {

    /**
     * Bundle keys written by the two factory methods and read back in onCreate.
     */
    private static final String ARG_VIDEO_URL = "arg_video_url";
    private static final String ARG_PREVIEW_IMAGE_URL = "arg_preview_image_url";
    private static final String ARG_VIDEO_ASPECT_RATIO = "arg_video_aspect_ratio";
    private static final String ARG_VIDEO_RESIZE_MODE = "arg_video_resize_mode";

    private static final String TAG = "ExoPlayerFragment";

    /**
     * When resizeMode equals this value the fragment sizes the player itself from aspectRatio; any
     * other value is handed to the AspectRatioFrameLayout unchanged.
     */
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;

    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(null).build();

    private static DatabaseProvider databaseProvider;
    private static File storageDirectory;
    private static Cache downloadCache;
    private static DataSource.Factory httpDataSourceFactory;
    private static DataSource.Factory defaultDataSourceFactory;

    private String videoUrl;
    private String previewImageUrl;

    /**
     * Width divided by height, used by updateVideoLayout; a 1080 px wide frame gives (int)(1080 /
     * 1.37096774) = 787 px of height.
     */
    private float aspectRatio = 1.37096774f;
    private int resizeMode = RESIZE_MODE_FIXED_WIDTH;

    /**
     * Created lazily by getStateSubject so that emitState and observeState share one instance.
     */
    private Subject stateSubject;
    private ExoPlayer player;
    private FrameLayout playerFrame;
    private StyledPlayerView playerView;
    private ImageView previewImage;
    private AspectRatioFrameLayout aspectRatioFrame;
    private View shutter;

    /**
     * Reset when a new player is built and set on its first rendered frame; fallbackToPreviewImage
     * reads it to decide whether the timeout still applies.
     */
    private boolean videoStarted;

    /**
     * Kept as one instance so schedulePreviewFallback can cancel a pending post with
     * removeCallbacks before posting it again.
     */
    private final Runnable fallbackAction = () -> fallbackToPreviewImage();

    private final Player.Listener playerListener = new 
    Player.Listener() {

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.d(TAG, "onPlaybackParametersChanged ");
        }

        @Override
        public void onPlaybackStateChanged(int state) {
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            Log.e(TAG, "onPlayerError ", error);
            // Posted to the player view so the preview loads on the UI thread through the view's
            // message queue.
            playerView.post(() -> loadPreviewImage());
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            Log.d(TAG, "onRepeatModeChanged " + repeatMode);
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "onPlayerStateChanged playWhenReady " + playWhenReady + " playbackState " + playbackState);
            // The shutter stays visible unless the player is both set to play and ready; for
            // example, playWhenReady true with state BUFFERING still shows it.
            showLoadingProgress(!playWhenReady || playbackState != Player.STATE_READY);
        }
    };

    private final AnalyticsListener analyticsListener = new AnalyticsListener() {

        @Override
        public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
            Log.d(ExoPlayerFragment.TAG, "onVideoSizeChanged");
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            Log.d(ExoPlayerFragment.TAG, "onRenderedFirstFrame");
            // Setting the flag before emitting means a fallback timer that fires later finds the
            // video started and does nothing.
            videoStarted = true;
            emitState(State.RENDERED_FIRST_FRAME);
        }
    };

    public enum State {LOADING, RENDERED_FIRST_FRAME, PREVIEW_IMAGE}

    private Subject getStateSubject() {
        if (stateSubject == null) {
            // A replay subject hands every earlier state to late subscribers; serializing it
            // orders onNext calls that arrive from different threads.
            stateSubject = ReplaySubject.create().toSerialized();
        }
        return stateSubject;
    }

    private String getVideoUrl() {
        return videoUrl;
    }

    private void initializePlayer() {
        Log.d(TAG, "initializeExoPlayer");
        // requireActivity throws if the fragment is not attached, so this must run only while it
        // is.
        Context activityContext = requireActivity();
        // An existing player is reused; a new one is built only after releasePlayer has nulled the
        // field or on first use.
        if (player == null) {
            // A new player has rendered no frame yet.
            videoStarted = false;

            DataSource.Factory dataSourceFactory = getDefaultDataSourceFactory(activityContext);
            DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory);

            player = new ExoPlayer.Builder(activityContext)
                    .setMediaSourceFactory(mediaSourceFactory).build();

            // The media source is built from the same cache-backed factory that was handed to the
            // player builder.
            MediaItem mediaItem = MediaItem.fromUri(Uri.parse(getVideoUrl()));
            MediaSource mediaSource = mediaSourceFactory.createMediaSource(mediaItem);
            player.setMediaSource(mediaSource);

            playerView.setPlayer(player);
            playerView.setUseController(false);
            // Repeat-all loops the single item, so playback restarts at the end instead of
            // stopping.
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            player.addListener(playerListener);
            player.addAnalyticsListener(analyticsListener);
            setPlayWhenReady(true);
        }

        // The player is built even for an empty URL or no network, but it is prepared only in the
        // last branch, so those two cases show the preview without touching the network.
        if (StringUtils.isEmpty(getVideoUrl())) {
            loadPreviewImage();
        } else if (!Utility.isNetworkAvailable(activityContext)) {
            loadPreviewImage();
        } else {
            // Show aspectRatioFrame to make player surface visible
            aspectRatioFrame.setVisibility(View.VISIBLE);
            player.prepare();
            showLoadingProgress(true);
            // The timer starts together with prepare so the 8000 ms window covers buffering as
            // well as the first frame.
            schedulePreviewFallback();
        }
    }

    private boolean isFixedWidthMode() {
        return resizeMode == RESIZE_MODE_FIXED_WIDTH;
    }

    private void fallbackToPreviewImage() {
        // if player started yet (emitted first frame callback) - skip
        if (videoStarted) {
            Log.d(TAG, "fallbackToImageAfterTimeout - Video started. Skipping.");
            return;
        }
        // if fragment is active
        if (isResumed()) {
            player.stop();
            loadPreviewImage();
        }
    }

    private void loadPreviewImage() {

        // Returning early also skips hiding aspectRatioFrame, so without a preview the player
        // surface stays visible.
        if (StringUtils.isEmpty(previewImageUrl)) {
            Log.d(TAG, "Preview image does not exist");
            return;
        }

        Context activity = getActivity();
        if (activity == null) {
            Log.d(TAG, "loadPreviewImage - null context. Skipping");
            return;
        }

        if (URLUtil.isValidUrl(previewImageUrl)) {
            // Picasso loads asynchronously; on failure the shutter stays shown and no
            // PREVIEW_IMAGE state is emitted.
            Picasso.get().load(previewImageUrl).into(previewImage, new Callback() {
                @Override
                public void onSuccess() {
                    showLoadingProgress(false);
                    emitState(State.PREVIEW_IMAGE);
                }

                @Override
                public void onError(Exception e) {
                    showLoadingProgress(true);
                }
            });
        } else {
            // load drawable resource
            int resId = activity.getResources().getIdentifier(previewImageUrl, "drawable", activity.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, so an unknown name shows
            // nothing and emits no state.
            if (resId > 0) {
                Drawable drawable = ContextCompat.getDrawable(activity, resId);
                previewImage.setImageDrawable(drawable);
                emitState(State.PREVIEW_IMAGE);
            }
        }

        // This runs right after the load request, before Picasso finishes, and INVISIBLE keeps the
        // frame's space in the layout while hiding the video surface.
        aspectRatioFrame.setVisibility(View.INVISIBLE);
    }

    private void schedulePreviewFallback() {
        // If no first frame has rendered within 8000 ms, playback is stopped and the preview image
        // is shown instead. A fallback still pending from an earlier playback is replaced.
        playerView.removeCallbacks(fallbackAction);
        playerView.postDelayed(fallbackAction, 8000);
    }

    /*************************************
     * STATIC METHODS
     *************************************/

    public static ExoPlayerFragment newInstance(String videoUrl, String previewImageUrl) {
        // Aspect ratio and resize mode are left out, so onCreate keeps the field defaults.
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PREVIEW_IMAGE_URL, previewImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public static ExoPlayerFragment newInstanceWithOptions(String videoUrl, String previewImageUrl, float aspectRatio, int resizeMode) {
        ExoPlayerFragment fragment = new ExoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_URL, videoUrl);
        args.putString(ARG_PREVIEW_IMAGE_URL, previewImageUrl);
        // A non-positive ratio or a mode below 0 is not stored, letting the defaults apply;
        // passing (0, -1) behaves like newInstance.
        if (aspectRatio > 0) {
            args.putFloat(ARG_VIDEO_ASPECT_RATIO, aspectRatio);
        }
        if (resizeMode > -1) {
            args.putInt(ARG_VIDEO_RESIZE_MODE, resizeMode);
        }
        fragment.setArguments(args);
        return fragment;
    }

    private void emitState(State state) {
        getStateSubject().onNext(state);
    }

    private void setPlayWhenReady(boolean playWhenReady) {
        // Called from initializePlayer only after the player is built, but the null check keeps it
        // harmless at any other time.
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    private void releasePlayer() {
        Log.d(TAG, "releaseExoPlayer");
        if (player == null) {
            Log.d(TAG, "Player is null. Nothing to release.");
            return;
        }
        try {
            // Removing the listener first stops the error and state callbacks from reaching the
            // fragment once the player is released.
            player.removeListener(playerListener);
            player.release();
            // Nulling the field makes the next initializePlayer build a fresh player and lets
            // onResume detect that one is needed.
            player = null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void showLoadingProgress(final boolean visible) {
        Log.d(TAG, "showLoadingProgress - " + visible);
        // Posting to the shutter lets this be called from player and Picasso callbacks while the
        // visibility change happens on the UI thread.
        shutter.post(new Runnable() {
            @Override
            public void run() {
                shutter.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /****************************************
     * DATASOURCE FACTORY
     ****************************************/

    private static CacheDataSource.Factory createCacheFactory(DataSource.Factory dataSourceFactory, Cache cache) {
        // A null write-sink factory makes the cache read-only here, so it only serves content
        // stored by other code, and the ignore-on-error flag reads straight from upstream when the
        // cache fails.
        return new CacheDataSource.Factory()
                .setCache(cache)
                .setUpstreamDataSourceFactory(dataSourceFactory)
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);

    }

    /**
     * Built once per process from the application context of the first caller, so later contexts
     * are ignored; the method-level lock stops two threads from building it twice.
     */
    public static synchronized DataSource.Factory getDefaultDataSourceFactory(Context context) {
        if (defaultDataSourceFactory == null) {
            Context appContext = context.getApplicationContext();

            // Upstream HTTP source wrapped with the on-device download cache
            defaultDataSourceFactory = 
            createCacheFactory(
                    new DefaultDataSource.Factory(
                            appContext,
                            getHttpDataSourceFactory(appContext)), getDownloadCache(appContext));
        }
        return defaultDataSourceFactory;
    }

    // Download cache

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            // Shared by every SimpleCache built here, holding the cache index.
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    private static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The cache lives in a "downloads" folder under the storage directory chosen by
            // getStorageDirectory.
            File downloadContentDirectory = 
            new File(getStorageDirectory(context), "downloads");

            // Only one SimpleCache may use a folder at a time, which is why a single static
            // instance is kept; the no-op evictor never deletes content.
            downloadCache = 
            new SimpleCache(
                    downloadContentDirectory,
                    new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private static synchronized File getStorageDirectory(Context context) {
        if (storageDirectory == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, in which case
            // internal app storage is used instead.
            storageDirectory = context.getExternalFilesDir(null);
            if (storageDirectory == null) {
                storageDirectory = context.getFilesDir();
            }
        }

        return storageDirectory;
    }

    public static synchronized DataSource.Factory getHttpDataSourceFactory(Context context) {
        if (httpDataSourceFactory == null) {

            if (httpDataSourceFactory == null) {
                // Installs a process-wide default cookie handler that keeps cookies only from the
                // server that set them, which affects all java.net HTTP traffic in the app.
                CookieManager cookieManager = new CookieManager();
                cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
                CookieHandler.setDefault(cookieManager);
                
                // Connect and read each time out after 4000 ms, so a stalled server surfaces as a
                // player error and triggers loadPreviewImage.
                httpDataSourceFactory = new DefaultHttpDataSource.Factory()
                        .setConnectTimeoutMs(4000)
                        .setReadTimeoutMs(4000);

              
            }
        }

        return httpDataSourceFactory;
    }

    /*************************************
     * LYFECYCLE
     *************************************/

    public Observable observeState() {
        // Delivered on the main thread; because the subject replays, a subscriber that joins late
        // still sees states emitted earlier.
        return getStateSubject().observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments the URL fields stay null and the aspect ratio and resize mode keep
        // their defaults.
        if (args == null) {
            Log.w(TAG, "onCreate - No arguments for video player");
            return;
        }

        // Missing URLs default to empty strings, which initializePlayer and loadPreviewImage treat
        // as absent.
        videoUrl = args.getString(ARG_VIDEO_URL, "");
        previewImageUrl = args.getString(ARG_PREVIEW_IMAGE_URL, "");

        if (args.containsKey(ARG_VIDEO_ASPECT_RATIO)) {
            aspectRatio = args.getFloat(ARG_VIDEO_ASPECT_RATIO);
        }

        if (args.containsKey(ARG_VIDEO_RESIZE_MODE)) {
            resizeMode = args.getInt(ARG_VIDEO_RESIZE_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_exo_player, container, false);
        playerFrame = root.findViewById(R.id.fragment_exo_player_frame);
        playerView = root.findViewById(R.id.fragment_exo_player_view);
        // The preview image, content frame and shutter are looked up inside the player view, so
        // its layout must contain these ids.
        previewImage = playerView.findViewById(R.id.exo_image_preview);

        aspectRatioFrame = playerView.findViewById(R.id.exo_content_frame);
        shutter = playerView.findViewById(R.id.exo_shutter);

        return root;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // On API 23 and below the player is released on pause and rebuilt on resume; newer APIs
        // use onStart and onStop because a paused fragment can still be visible in multi-window
        // mode.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // The null check also rebuilds the player on newer APIs when start did not leave one in
        // place.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fixed-width mode must wait for the first layout pass, because the frame's width is still
        // zero when this runs.
        if (isFixedWidthMode()) {
            final View frame = playerFrame;
            frame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // wait for layout to get measured widgets and dimensions
                    if (getPlayerFrame().getWidth() > 0) {

                        // destroy listener
                        frame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // apply new layout
                        updateVideoLayout();
                    }
                }
            });
        } else {
            // Outside fixed-width mode the stored mode is handed to the content frame as its
            // resize mode.
            aspectRatioFrame.setResizeMode(resizeMode);
        }
    }

    private void updateVideoLayout() {
        int width = playerFrame.getWidth();
        // Height is derived from the measured width, for example 720 / 1.37096774 = 525.2,
        // truncated to 525.
        int height = 
        (int) (width / aspectRatio);

        // Fixed pixel sizes replace whatever the layout file gave the player view; requestLayout
        // then makes the parent measure it again.
        playerView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        playerView.invalidate();
        playerView.requestLayout();
    }

    private FrameLayout getPlayerFrame() {
        return playerFrame;
    }
}
