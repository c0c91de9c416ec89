/*
 * Hosts a libGDX GenericAppListener inside an AndroidX fragment to preview a downloaded wallpaper.
 * newInstance stores the package name in the fragment arguments. onCreateView appends that name to
 * the downloadedThemes apps directory, builds the listener and creates the GL view. Touches on
 * that view go first to the listener and then out through a PublishSubject to subscribers. The
 * particle-loading calls forward to the listener, so they need onCreateView to have run first.
 */
package com.privolor.livewallpaper.libgdx;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.vfx.VfxParticle;
import com.privolor.livewallpaper.wallpaperpreview.LibgdxNestableFragment;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class LibgdxPreviewFragment extends AndroidFragmentApplication implements LibgdxNestableFragment {

    public static final String TAG = "LibgdxPreviewFragment";

    private GenericAppListener wallpaperRenderer;

    /**
     * A PublishSubject delivers only events emitted after a subscriber joins, so earlier touches
     * are never replayed.
     */
    private PublishSubject<MotionEvent> touchEventStream = PublishSubject.create();

    /**
     * Returns an empty string when the arguments or the key are absent, so the theme path then
     * points at the downloadedThemes directory itself.
     */
    private String getArgWallpaperPackageName() {
        if (getArguments() == null) return "";
        if (!getArguments().containsKey("arg_wallpaper_packagename")) return "";

        return getArguments().getString("arg_wallpaper_packagename", "");
    }

    public static LibgdxPreviewFragment newInstance(String wallpaperPackageName) {
        LibgdxPreviewFragment fragment = new LibgdxPreviewFragment();
        Bundle args = new Bundle();
        args.putString("arg_wallpaper_packagename", wallpaperPackageName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Observable<MotionEvent> getTouchEventStream() {
        return touchEventStream;
    }

    @Override
    public void loadBackgroundParticles(VfxParticle effect) {
        wallpaperRenderer.addBackgroundParticle(effect);
    }

    @Override
    public void loadTouchParticle(VfxParticle effect) {
        wallpaperRenderer.addTouchParticle(effect);
    }

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Touches that arrive before onCreateView has built the listener are neither handled
            // nor published.
            if (wallpaperRenderer == null) return false;

            wallpaperRenderer.handleTouch(motionEvent);
            touchEventStream.onNext(motionEvent);
            // Returning false leaves the event unconsumed, so the view's own click handling,
            // enabled below, still runs.
            return false;
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        String wallpaperDir = AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath() + "/" + getArgWallpaperPackageName();
        wallpaperRenderer = new GenericAppListener(getContext(), wallpaperDir);
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // Motion sensors are switched off, so the preview reacts only to touch.
        config.useAccelerometer = false;
        config.useGyroscope = false;
        config.useCompass = false;
        View wallpaper = initializeForView(wallpaperRenderer, config);


        wallpaper.setOnTouchListener(touchListener);
        wallpaper.setClickable(true);
        wallpaper.setFocusable(true);

        return wallpaper;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public Fragment fragment() {
        return this;
    }
}
