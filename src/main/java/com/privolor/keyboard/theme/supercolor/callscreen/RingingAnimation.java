/*
 * Keeps a full-screen overlay window that plays the selected caller theme as a 48-frame animation
 * built from PNG files on disk. The service calls switchTheme to load frames, startAnimation when
 * a call rings, hideAnimation when it ends and dispose when the service is destroyed. A
 * LoadingStatus field gates these calls: frames load synchronously into an AnimationDrawable set
 * as the ImageView background, and startAnimation refuses to run until loading has completed. The
 * view is inflated once, kept hidden, and attached to the WindowManager only when it is first
 * started.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;

import java.io.File;

public class RingingAnimation {
    private View rootView;
    private ImageView animationView;
    /**
     * Root directory; each theme lives in callerThemes/<name> below it.
     */
    private File themeDir;

    /**
     * INCOMPLETE until a load yields a drawable; IN_PROGRESS lasts only for the synchronous
     * loadAnimation call.
     */
    enum LoadingStatus {
        INCOMPLETE,
        IN_PROGRESS,
        COMPLETE;

        boolean isComplete() {
            return LoadingStatus.COMPLETE.equals(this);
        }

        boolean isInProgress() {
            return LoadingStatus.IN_PROGRESS.equals(this);
        }
    }

    private WindowManager windowManager;
    private LayoutParams layoutParams;
    private LayoutInflater layoutInflater;

    /**
     * Starts empty, so the first non-empty switchTheme always attempts a load.
     */
    private String themeName = "";
    private LoadingStatus loadingStatus = LoadingStatus.INCOMPLETE;
    private AnimationDrawable animationDrawable;

    RingingAnimation(WindowManager windowManager, LayoutInflater layoutInflater, File customThemeDir) {
        this.windowManager = windowManager;
        this.layoutInflater = layoutInflater;
        this.themeDir = customThemeDir;

        initWindow();
    }

    /**
     * Frames are stopped and recycled before the view leaves the window, and the manager
     * references are dropped last, after detachFromWindow has used them.
     */
    void dispose() {
        stopAnimation();
        animationDrawable = null;
        if (rootView != null) {
            detachFromWindow();
            rootView = null;
        }
        windowManager = null;
        layoutInflater = null;
    }

    /**
     * Returns false while frames are not loaded. The view is attached here, the first time frames
     * are ready; if starting throws, the view is hidden again and false is returned.
     */
    boolean startAnimation() {
        if (!loadingStatus.isComplete()) {
            return false;
        }
        if (!isAttached()) {
            attachToWindow();
        }
        try {
            rootView.setVisibility(View.VISIBLE);
            animationDrawable.start();
            return true;
        } catch (Exception e) {
            rootView.setVisibility(View.GONE);
            Log.e("RingingAnimation", "start", e);
            FirebaseHelper.logException(e);
        }
        return false;
    }

    /**
     * The view stays attached and the frames stay loaded, so the next startAnimation only has to
     * make the view visible again.
     */
    void hideAnimation() {
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Skips an empty name, a theme already loaded and any call while a load is running. The memory
     * check runs before themeName changes, so a refused theme keeps the old name and frames.
     * Example: switching from a loaded A to B recycles A's frames and loads B; switching back to A
     * reloads A, while asking for B again returns at once.
     */
    void switchTheme(Resources resources, String theme) {
        if (loadingStatus.isInProgress()) {
            return;
        }
        if (StringUtils.isEmpty(theme)) {
            return;
        }
        if (themeName.equals(theme) && loadingStatus.isComplete()) {
            // theme already loaded
            return;
        }
        if (isTooLargeForMemory(resources)) {
            return;
        }
        themeName = theme;
        stopAnimation();
        loadAnimation();
    }

    /**
     * Failures such as a missing overlay permission are logged and leave the view detached.
     */
    private void attachToWindow() {
        if (isAttached()) {
            return;
        }
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (RuntimeException ex) {
            Log.w("RingingAnimation", "attachToWindow", ex);
            FirebaseHelper.logException(ex);
        } catch (Exception ex) {
            Log.e("RingingAnimation", "attachToWindow", ex);
            FirebaseHelper.logException(ex);
        }
    }

    private void detachFromWindow() {
        if (isAttached()) {
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                FirebaseHelper.logException(e);
                Log.e("RingingAnimation", "dispose()", e);
            }
        }
    }

    /**
     * Recycling leaves the old bitmaps unusable, so this is called only just before a new load
     * replaces the drawable and from dispose.
     */
    private void stopAnimation() {
        if (animationDrawable != null) {
            animationDrawable.stop();
            recycleFrames(animationDrawable);
            // The recycled frames are taken off the view, so a load that finds no theme folder
            // ends INCOMPLETE instead of marking them COMPLETE.
            animationView.setBackground(null);
        }
    }

    private void recycleFrames(AnimationDrawable animationDrawable) {
        for (int i = 0; i < animationDrawable.getNumberOfFrames(); i++) {
            Drawable frame = animationDrawable.getFrame(i);
            if (frame instanceof BitmapDrawable) {
                ((BitmapDrawable) frame).getBitmap().recycle();
            }
        }
    }

    private boolean isAttached() {
        return ViewCompat.isAttachedToWindow(rootView);
    }

    /**
     * Estimates all 48 frames as 4-byte-per-pixel bitmaps the size of the bundled csa_frame_0 at
     * the target density, decoding only its bounds. Example: a 720x1280 frame at ratio 1 gives
     * 720*1280*192 = 176,947,200 bytes, which integer division turns into 168 MB. With a 256 MB
     * maximum heap and 40 MB used, 168 > 0.8*216 = 172.8 is false, so loading goes ahead.
     */
    private boolean isTooLargeForMemory(Resources resources) {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, R.drawable.csa_frame_0, bmOptions);
        int imageHeight = bmOptions.outHeight;
        int imageWidth = bmOptions.outWidth;
        // inDensity 320 with inTargetDensity 480 gives a ratio of 1.5, so a width of 400 becomes
        // (int)(600 + 0.5) = 600; adding 0.5 rounds to the nearest pixel.
        float ratio = bmOptions.inDensity == 0 ? 1.0f : ((float) bmOptions.inTargetDensity) / bmOptions.inDensity;
        int scaledWidth = (int) (((float) imageWidth) * ratio + 0.5f);
        int scaledHeight = (int) (((float) imageHeight) * ratio + 0.5f);

        // bytes per pixel times frame count
        int bitmapSize = 4 * 48;
        long totalFramesSizeInMB = scaledWidth * scaledHeight * bitmapSize / (1024 * 1024L);

        Runtime runtime = Runtime.getRuntime();
        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        long maxHeapSizeInMB = runtime.maxMemory() / (1024 * 1024);
        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;
        return totalFramesSizeInMB > 0.8f * availHeapSizeInMB;
    }

    /**
     * The result is read back from the view's background, so a load that sets none ends
     * INCOMPLETE. An OutOfMemoryError also ends INCOMPLETE, which keeps startAnimation away from a
     * previous, already recycled drawable still held in the field.
     */
    private void loadAnimation() {
        setLoadingStatus(RingingAnimation.LoadingStatus.IN_PROGRESS);

        try {
            loadAnimationFromFile();
            animationDrawable = (AnimationDrawable) animationView.getBackground();
            if (animationDrawable != null) {
                setLoadingStatus(RingingAnimation.LoadingStatus.COMPLETE);
                FirebaseHelper.log("RingingAnimation", "load - complete");
            } else {
                setLoadingStatus(RingingAnimation.LoadingStatus.INCOMPLETE);
                FirebaseHelper.log("RingingAnimation", "load - failed. null animation");
                FirebaseHelper.logException(new Exception("RingingAnimation load failed. null animation."));
            }
        } catch (OutOfMemoryError oom) {
            FirebaseHelper.log("RingingAnimation", "load - OutOfMemoryError");
            FirebaseHelper.logException(oom);
            setLoadingStatus(RingingAnimation.LoadingStatus.INCOMPLETE);
        }
    }

    /**
     * Adds frame_0.png to frame_47.png at 42 ms each, about 2 seconds per loop. Missing or
     * undecodable files are skipped, so a folder with only some frames gives a shorter animation,
     * and one with none still gives a non-null drawable. An OutOfMemoryError is logged and
     * rethrown so loadAnimation can reset the status.
     */
    private void loadAnimationFromFile() {
        try {
            String animationDirName = "callerThemes/" + themeName;
            File animationDir = new File(themeDir, animationDirName);
            if (animationDir.exists() && animationDir.isDirectory()) {
                AnimationDrawable animationDrawable = new AnimationDrawable();
                for (int i = 0; i <= 47; i++) {
                    File frame = new File(animationDir, "frame_" + i + ".png");
                    Drawable drawable = Drawable.createFromPath(frame.getPath());

                    if (drawable != null) {
                        animationDrawable.addFrame(drawable, 42);
                    }
                }
                animationView.setBackground(animationDrawable);
            } else {
                FirebaseHelper.log("RingingAnimation", "loadAnimationFromFile - missing animation folder");
            }
        } catch (OutOfMemoryError oom) {
            Log.e("RingingAnimation", "loadAnimationFromFile", oom);
            throw oom;
        }
    }

    private void setLoadingStatus(LoadingStatus loadingStatus) {
        this.loadingStatus = loadingStatus;
    }

    /**
     * The overlay neither takes focus nor receives touches, so touches go to the call screen
     * beneath it. It also keeps the screen on and shows over the lock screen.
     */
    private void initWindow() {
        int layoutFlag =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                        LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_SYSTEM_OVERLAY;

        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                layoutFlag,
                LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_NOT_TOUCHABLE
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_KEEP_SCREEN_ON
                        | LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // At 0.8 the overlay stays within the opacity up to which Android 12+ lets touches
            // pass through an untrusted overlay.
            layoutParams.alpha = 0.8f;
        }

        // Inflated without a parent because the WindowManager supplies the layout params on
        // attach; it stays hidden until startAnimation.
        rootView = layoutInflater.inflate(R.layout.ringing_experience_view, null);
        rootView.setVisibility(View.GONE);
        animationView = rootView.findViewById(R.id.animation);
    }
}
