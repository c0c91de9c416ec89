package com.privolor.livewallpaper.wallpaperpreview;

import android.view.MotionEvent;

import androidx.fragment.app.Fragment;

import com.privolor.livewallpaper.vfx.VfxParticle;

import io.reactivex.Observable;

/**
 * The wallpaper renderer the preview embeds. It comes from the libGDX module by class name, so the
 * preview talks to it only through this interface.
 */
public interface LibgdxNestableFragment {
    Observable<MotionEvent> getTouchEventStream();

    void loadBackgroundParticles(VfxParticle effect);

    void loadTouchParticle(VfxParticle effect);

    Fragment fragment();
}
