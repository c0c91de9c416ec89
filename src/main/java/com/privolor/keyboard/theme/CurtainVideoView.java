/*
 * Plays a video behind a still image inside a RelativeLayout, hides the image once playback has
 * moved past its first frames, and shows an end or error image when playback stops or fails.
 * playVideo shows the image first. After that, and a further 120 ms delay, it attaches surface
 * callbacks. Creating the surface builds a fresh MediaPlayer that prepares asynchronously and
 * starts in onPrepared, and destroying the surface releases the player. The Handler carries two
 * messages: 1 polls the position to uncover the video, and 2 runs every 200 ms when enabled to
 * pause off screen, resume on screen and fire position thresholds. The player callbacks and these
 * polls share the prepared, completed and paused flags, while window attach and detach start and
 * cancel the polling and the bus registration.
 */
package com.privolor.keyboard.theme;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CurtainVideoView extends RelativeLayout {
    private Uri videoUri;
    /**
     * When true, message 2 polls visibility and thresholds; when false, a pending message 2 does
     * nothing and its chain ends.
     */
    private boolean playOnlyWhenVisible;
    private int imageResId;
    /**
     * Zero means none: onPlaybackFinished then falls back to imageResId, and completion only sets
     * completed.
     */
    private int fallbackResId;
    private MediaPlayer mediaPlayer;
    /**
     * Set by the completion callback and cleared for each new player; while true, updatePlayback
     * no longer restarts the player.
     */
    private boolean completed;
    private boolean attached;
    private boolean fitParent;
    private TextureView textureView;
    private TextureView.SurfaceTextureListener textureListener;
    SurfaceView surfaceView;
    private SurfaceHolder.Callback surfaceCallback;
    private ImageView imageView;
    private Handler handler;
    /**
     * True only after updatePlayback paused the player for being off screen, so that pause happens
     * once per off-screen spell.
     */
    private boolean paused;
    /**
     * Set in onPrepared; updatePlayback starts the player only while it is true, so a player whose
     * data source failed stays idle.
     */
    private boolean prepared;
    private float sizeRatio;
    /**
     * Fragment class whose attach events leave playback running; when null, every FragmentAttach
     * stops it.
     */
    private Class fragmentClass;
    private Runnable finishRunnable;
    /**
     * Read in prepareMediaPlayer, so a change applies to the next player created, not the current
     * one.
     */
    private boolean loop = true;

    /**
     * Checked only by message 2 while the player is playing, so thresholds fire only when
     * playOnlyWhenVisible is set.
     */
    List<PlayThreshold> thresholds = new ArrayList<>();

    public CurtainVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);


        initView();
    }

    /**
     * Shows the end image over the video and hides the video views; the player itself is not
     * stopped here. Reached from stop(), FragmentAttach events and completion when an end image is
     * set, and runs finishRunnable each time.
     */
    private void onPlaybackFinished() {
        Log.d(CurtainVideoView.class.getSimpleName(), "onPlaybackFinished ");

        if (fallbackResId != 0) {
            imageView.setImageResource(fallbackResId);
        } else {
            imageView.setImageResource(imageResId);
        }
        imageView.setVisibility(VISIBLE);
        if (textureView != null) {
            textureView.setVisibility(GONE);
        }

        if (surfaceView != null) {
            surfaceView.setVisibility(GONE);
        }

        if (finishRunnable != null) {
            finishRunnable.run();
        }
    }

    /**
     * Called from message 1 once the position passes 80 ms, uncovering the video.
     */
    private void onPlaybackStarted() {
        Log.d(CurtainVideoView.class.getSimpleName(), "onPlaybackStarted ");

        imageView.setVisibility(GONE);
    }

    /**
     * position is in milliseconds as returned by getCurrentPosition; action runs once, at the
     * first 200 ms poll that finds the playing position at or past it, and is then nulled.
     */
    public static class PlayThreshold {
        private long position;
        private Runnable action;
    }

    /**
     * Errors from stop, as in a player that is still preparing or has failed, are swallowed; the
     * player is released anyway and the field is always cleared so a new player can be created.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Needs mediaPlayer already created and given a surface; wires the callbacks, sets the data
     * source and starts async preparation, so playback begins only in onPrepared.
     */
    private void prepareMediaPlayer() {

        // A looping MediaPlayer does not report completion, so looping is turned off whenever an
        // end image is set, letting completion show it.
        mediaPlayer.setLooping(loop && fallbackResId == 0);

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(CurtainVideoView.class.getSimpleName(), "onError " + mediaPlayer + " what " + what + " extra " + extra);

                showError();
                // Returning false makes MediaPlayer go on to call the completion listener, which
                // marks completed and may show the end image.
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(CurtainVideoView.class.getSimpleName(), "onPrepared " + mediaPlayer);

                mediaPlayer.start();
                // Message 1 keeps checking until the position passes 80 ms before hiding the
                // image.
                handler.sendEmptyMessageDelayed(1, 50);
                prepared = true;
            }
        });

        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                Log.d(CurtainVideoView.class.getSimpleName(), "onInfo " + mediaPlayer + " extra " + extra);
                return false;
            }
        });

        try {
            mediaPlayer.setDataSource(getContext(), videoUri);
        } catch (IOException e) {
            e.printStackTrace();
            prepared = false;
            // The player stays assigned but is never prepared, so updatePlayback will not start
            // it.
            showError();
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.d(CurtainVideoView.class.getSimpleName(), "onCompletion ");

                // Without an end image the last frame stays on screen and only completed is set.
                if (fallbackResId != 0) {
                    onPlaybackFinished();
                }
                completed = true;
            }
        });
        mediaPlayer.prepareAsync();
        // Cleared after prepareAsync so updatePlayback cannot call start before onPrepared sets it
        // back to true; the new player has not completed either.
        prepared = false;
        completed = false;
    }

    /**
     * Called from the 200 ms poll. Off screen it pauses a playing player once; on screen it starts
     * a prepared, unfinished player and restarts message 1. Example: scrolled off while playing
     * with paused false gives pause and paused true; back on screen with prepared true and
     * completed false gives start.
     */
    private void updatePlayback() {
        if (mediaPlayer == null) {
            return;
        }
        boolean visible = isViewOnScreen();
        Log.d(CurtainVideoView.class.getSimpleName(), "visible " + visible + " paused " + paused + " ");

        if (!visible) {
            if (mediaPlayer.isPlaying() && !paused) {
                mediaPlayer.pause();
                paused = true;
            }
        } else if (prepared && !completed) {
            paused = false;
            // Exceptions from start, such as from a player in a state that cannot start, are
            // ignored; the next poll tries again.
            try {
                mediaPlayer.start();
                handler.sendEmptyMessageDelayed(1, 50);
            } catch (Exception e) {

            }

        }

    }

    private void initView() {
        GlobalEventBus.register(this);

        // The surface is added before the image, so the image, drawn later in the RelativeLayout,
        // covers the video until message 1 hides it.
        surfaceView = new SurfaceView(getContext());
        surfaceView.setVisibility(View.GONE);
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        imageView = new ImageView(getContext());
        imageView.setVisibility(GONE);

        addView(imageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Created with the no-argument constructor, so messages run on the looper of the thread
        // that built the view.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:


                        // Polling ends once the image is already hidden, the player is gone or it
                        // is not playing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying() && imageView.getVisibility() == VISIBLE) {
                            // Example: the first check, 50 ms after start, reads position 40, so
                            // it rechecks every 10 ms until it reads 81 or more.
                            if (mediaPlayer.getCurrentPosition() > 80) {
                                onPlaybackStarted();
                            } else {
                                handler.sendEmptyMessageDelayed(1, 10);
                            }
                        }

                        break;
                    case 2:
                        if (playOnlyWhenVisible) {

                            updatePlayback();
                            if (isAttached()) {
                                // Rescheduled before the threshold checks so an exception below
                                // cannot end the chain; only a detach or the flag turning false
                                // ends it.
                                sendEmptyMessageDelayed(2, 200);

                                try {

                                    if (!thresholds.isEmpty() && (mediaPlayer != null && mediaPlayer.isPlaying())) {
                                        for (PlayThreshold threshold : thresholds) {
                                            if (threshold.action != null && mediaPlayer.getCurrentPosition() >= threshold.position) {
                                                threshold.action.run();
                                                // Clearing the action makes each threshold fire at
                                                // most once; the entry itself stays in the list.
                                                threshold.action = null;
                                            }
                                        }

                                    }


                                } catch (Exception e) {

                                }

                            }
                        }
                        break;
                    default:
                }
            }
        };

    }

    private boolean isAttached() {
        return attached;
    }

    private boolean isViewOnScreen() {
        int[] location = new int[2];
        // Display size in pixels, compared with screen coordinates from getLocationOnScreen.
        // Example: on a 1920 pixel tall display a view at y = 1920 is off screen, and so is one at
        // y = -1 even if nearly all of it shows.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        getLocationOnScreen(location);
        // Counts the view as visible only when its top-left corner lies inside the display, its
        // left and top edges included.
        return location[0] >= 0 && location[0] < width && location[1] >= 0 && location[1] < height;
    }

    /**
     * Unlike onPlaybackFinished, it always shows imageResId and does not run finishRunnable.
     */
    private void showError() {
        Log.e(CurtainVideoView.class.getSimpleName(), "onError ");
        if (surfaceView != null) {
            surfaceView.setVisibility(GONE);
        }

        if (textureView != null) {
            textureView.setVisibility(GONE);
        }

        imageView.setImageResource(imageResId);
        imageView.setVisibility(View.VISIBLE);
    }


    /**
     * Only changes the views and runs finishRunnable; the player is not stopped directly, though
     * hiding the surface view can lead to surfaceDestroyed releasing it.
     */
    public void stop() {
        Log.d(CurtainVideoView.class.getSimpleName(), "onStop() ");
        onPlaybackFinished();
    }

    /**
     * Same as playVideo with no finish callback.
     */
    public void play(Uri videoUri, int imageResId, int fallbackResId) {
        playVideo(videoUri, imageResId, fallbackResId, null);
    }

    /**
     * @param imageResId thumbnail/static image to display while loading and on error
     * @param fallbackResId static image shown once playback finishes; non-zero disables looping
     * @param finishRunnable run when playback finishes, or right away if the view has no handler
     */
    public void playVideo(Uri videoUri, final int imageResId, final int fallbackResId, final Runnable finishRunnable) {

        this.finishRunnable = finishRunnable;

        this.imageResId = imageResId;
        this.fallbackResId = fallbackResId;
        // The still image covers the area before any surface exists.
        imageView.setImageResource(imageResId);
        imageView.setVisibility(VISIBLE);

        if (surfaceView != null && surfaceCallback != null) {
            // Detaches the previous callback so the old surface's creation no longer builds a
            // player for the earlier video.
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }

        if (textureView != null && textureListener != null) {
            textureView.setSurfaceTextureListener(textureListener);
        }

        this.videoUri = videoUri;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                // getHandler() is null when the view is not attached to a window; playback is then
                // skipped and the finish callback runs right away.
                if (getHandler() == null) {
                    Log.e(CurtainVideoView.class.getSimpleName(), "start() run() no Handler, calling finish runnable ");
                    if (finishRunnable != null) {
                        finishRunnable.run();
                    }
                    return;
                }

                        // Posted on the view's own handler, not the handler field, so a detach
                        // does not cancel this delayed step.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                    // New callbacks on each call; every surface creation replaces
                                    // any existing player with a new one for the current videoUri,
                                    // and destruction releases it.
                                    surfaceCallback = new SurfaceHolder.Callback() {
                                        @Override
                                        public void surfaceCreated(SurfaceHolder surfaceHolder) {
                                            Log.d(CurtainVideoView.class.getSimpleName(), "surfaceCreated ");
                                            if (mediaPlayer != null) {
                                                releasePlayer();
                                            }
                                            // setDisplay ties the player to this holder's surface
                                            // before prepareMediaPlayer sets the data source.
                                            mediaPlayer = new MediaPlayer();
                                            mediaPlayer.setDisplay(surfaceHolder);
                                            prepareMediaPlayer();
                                        }

                                        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                                                   int height) {
                                            Log.d(CurtainVideoView.class.getSimpleName(), "surfaceChanged ");
                                        }

                                        public void surfaceDestroyed(SurfaceHolder holder) {
                                            Log.d(CurtainVideoView.class.getSimpleName(), "surfaceDestroyed ");

                                            releasePlayer();
                                        }
                                    };
                                    textureListener = new TextureView.SurfaceTextureListener() {
                                        @Override
                                        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                                            Log.d(CurtainVideoView.class.getSimpleName(), "surfaceCreated ");
                                            if (mediaPlayer != null) {
                                                releasePlayer();
                                            }
                                            mediaPlayer = new MediaPlayer();

                                            // The Surface wrapping the texture goes to the player,
                                            // and prepareMediaPlayer then runs the same path as
                                            // for the surface view.
                                            mediaPlayer.setSurface(new Surface(surfaceTexture));

                                            prepareMediaPlayer();
                                        }

                                        @Override
                                        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

                                        }

                                        @Override
                                        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                                            Log.d(CurtainVideoView.class.getSimpleName(), "onSurfaceTextureDestroyed ");

                                            releasePlayer();
                                            return false;
                                        }

                                        @Override
                                        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

                                        }
                                    };

                                // show+start

                                Runnable showTextureOrSurface = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (surfaceView != null) {

                                            // The callback is added before the view becomes
                                            // visible, so the surface created by showing it
                                            // reaches surfaceCreated.
                                            surfaceView.getHolder().addCallback(surfaceCallback);
                                            surfaceView.setVisibility(VISIBLE);
                                        }

                                        if (textureView != null) {
                                            textureView.setSurfaceTextureListener(textureListener);
                                            textureView.setVisibility(VISIBLE);
                                        }
                                    }
                                };

                                // hide a visible textureView or surface first, show it again after layout
                                if (surfaceView != null) {
                                    // Hiding a visible surface view destroys its surface,
                                    // releasing the old player, and showing it again creates a new
                                    // surface and so a new player.
                                    if (surfaceView.getVisibility() == View.VISIBLE) {
                                        surfaceView.setVisibility(View.GONE);
                                        LayoutUtil.runAfterLayout(surfaceView, showTextureOrSurface);
                                    } else {
                                        showTextureOrSurface.run();
                                    }
                                }
                                if (textureView != null) {
                                    if (textureView.getVisibility() == View.VISIBLE) {
                                        textureView.setVisibility(View.GONE);
                                        LayoutUtil.runAfterLayout(textureView, showTextureOrSurface);
                                    }  else {
                                        showTextureOrSurface.run();
                                    }
                                }
                            }
                        }, 120);

            }
        };
        // Setup starts from LayoutUtil.runAfterLayout on the image view, then waits a further 120
        // ms before touching the surface.
        LayoutUtil.runAfterLayout(imageView, r);


    }

    /**
     * Shows the end image over the video, like stop(), but keeps the video views until the image
     * has been laid out over them.
     */
    public void stop(final IOnFinish finishCallback) {
        Log.d(CurtainVideoView.class.getSimpleName(), "stop(IOnFinish) ");
        imageView.setImageResource(fallbackResId != 0 ? fallbackResId : imageResId);
        imageView.setVisibility(VISIBLE);

        LayoutUtil.runAfterLayout(imageView, new Runnable() {
            public void run() {
                // Posted on the handler field, so a detach within the 120 ms removes it and
                // finishCallback does not run; finishRunnable is not run on this path.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (surfaceView != null) {
                            surfaceView.setVisibility(GONE);
                        }
                        if (textureView != null) {
                            textureView.setVisibility(GONE);
                        }
                        if (finishCallback != null) {
                            finishCallback.callback();
                        }
                    }
                }, 120);
            }
        });
    }

    /**
     * Returns the image view that covers the video.
     */
    public View getImageStatic() {
        return imageView;
    }


    /**
     * Closes when fragments change
     */
    @Subscribe
    public void on(FragmentAttach attach) {
        Log.d(CurtainVideoView.class.getSimpleName(), "on FragmentAttach ()" + attach.getFragment().getClass().getSimpleName() + " fragmentClassForCallbacks " + fragmentClass);
        // equals(null) is false, so with no fragment class set every attach event stops playback.
        if (!attach.getFragment().getClass().equals(fragmentClass)) {
            stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(CurtainVideoView.class.getSimpleName(), "onAttachedToWindow ");
        attached = true;
        // Registers again after a detach; a repeated registration counts as one.
        GlobalEventBus.register(this);
        // Restarts the visibility poll that a detach dropped.
        if (playOnlyWhenVisible && !handler.hasMessages(2)) {
            handler.sendEmptyMessageDelayed(2, 200);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d(CurtainVideoView.class.getSimpleName(), "onDetachedFromWindow ");
        attached = false;
        // Drops pending position checks, the visibility poll and anything posted with the handler
        // field, such as the delayed hide in stop(IOnFinish).
        handler.removeCallbacksAndMessages(null);
        // Registered again when it is attached again.
        GlobalEventBus.unregister(this);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // sizeRatio is height over width. Without fitParent, height follows the given width: width
        // 1080 and ratio 0.5625 give 607.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (sizeRatio > 0) {
            // Fills the parent's box while keeping the ratio, letting one side overflow the
            // parent.
            if (fitParent) {

                float parentHeight = MeasureSpec.getSize(heightMeasureSpec);
                float parentWidth = width;
                float ratioParent = parentHeight / parentWidth;

                // Parent relatively taller than the video: the width grows so the video's height
                // reaches the parent's. Example: parent 1080 x 1920, ratio 0.5625, (int)(0.5625 ×
                // 1080) = 607, 1920 / 607 × 1080 gives 3416 wide, and 3416 × 0.5625 ≈ 1921 covers
                // the parent's height.
                if (ratioParent > sizeRatio) {
                    width = (int) ((parentHeight / (int) (sizeRatio * width)) * width);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                    Log.d(CurtainVideoView.class.getSimpleName(), "onMeasure movie wider " + getMeasuredWidth() + " " + getMeasuredHeight());
                } else {
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (width * sizeRatio), MeasureSpec.EXACTLY));
                    Log.d(CurtainVideoView.class.getSimpleName(), "onMeasure parent wider " + getMeasuredWidth() + " " + getMeasuredHeight());
                }
            } else {
                height = (int) (width * sizeRatio);
                Log.d(CurtainVideoView.class.getSimpleName(), "onMeasure width " + width + " height " + height);
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }

        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Only logs; playback visibility comes from the screen-position poll, not from this
        // callback.
        super.onVisibilityChanged(changedView, visibility);
        Log.d(CurtainVideoView.class.getSimpleName(), "onVisibilityChanged " + visibility);

    }

    public void setFitParent(boolean fitParent) {
        this.fitParent = fitParent;
        if (imageView != null) {
            // Set whatever the argument, so the image stays stretched to the view's box even after
            // passing false.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
    }

    public void setFragmentClassForCallbacks(Class fragmentClassForCallbacks) {
        this.fragmentClass = fragmentClassForCallbacks;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setOnTop(boolean onTop) {
        if (surfaceView != null) {
            // With true the surface is placed above this window, so the image view inside the
            // window no longer covers it.
            surfaceView.setZOrderOnTop(onTop);
        }

    }

    public void setPlayOnlyWhenVisible(boolean playOnlyWhenVisible) {

        this.playOnlyWhenVisible = playOnlyWhenVisible;
        // Starts the poll after a second; passing false does not remove it, but the next message 2
        // finds the flag off and does not reschedule.
        if (playOnlyWhenVisible)
            handler.sendEmptyMessageDelayed(2, 1000);
    }

    /**
     * Height to width ratio used when measuring; 0 or less keeps the default measuring.
     */
    public void setSizeRatio(float sizeRatio) {
        this.sizeRatio = sizeRatio;
    }
}
