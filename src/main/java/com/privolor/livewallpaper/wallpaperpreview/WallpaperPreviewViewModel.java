package com.privolor.livewallpaper.wallpaperpreview;

import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.privolor.keyboard.http.WThemeApi;
import com.privolor.livewallpaper.data.VfxServerConfig;
import com.privolor.livewallpaper.data.VfxServerEffect;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Loads the effect catalog for the preview screen once per activity: GET api/vfx, split by
 * category into the overlay and touch lists. A failed request posts null, which hides the effects
 * sheet.
 */
public class WallpaperPreviewViewModel extends ViewModel {
    private static final String TAG = "WallpaperPreviewVM";

    private MutableLiveData<VfxServerConfig> vfxConfig;
    private Disposable disposable;

    public LiveData<VfxServerConfig> getVfxConfig() {
        if (vfxConfig == null) {
            vfxConfig = new MutableLiveData<>();
            disposable = WThemeApi.getApi().getVfxEffects()
                    .map(WallpaperPreviewViewModel::toConfig)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(config -> vfxConfig.setValue(config), this::onConfigError);
        }
        return vfxConfig;
    }

    /**
     * Both lists are new ArrayLists, since the preview inserts its NONE entry at position 0.
     */
    private static VfxServerConfig toConfig(List<VfxServerEffect> effects) {
        List<VfxServerEffect> overlay = new ArrayList<>();
        List<VfxServerEffect> touch = new ArrayList<>();
        for (VfxServerEffect effect : effects) {
            if ("overlay".equals(effect.getCategory())) {
                overlay.add(effect);
            } else if ("touch".equals(effect.getCategory())) {
                touch.add(effect);
            }
        }
        return new VfxServerConfig(overlay, touch);
    }

    private void onConfigError(Throwable throwable) {
        Log.e(TAG, "getVfxConfig", throwable);
        vfxConfig.setValue(null);
    }

    @Override
    protected void onCleared() {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
