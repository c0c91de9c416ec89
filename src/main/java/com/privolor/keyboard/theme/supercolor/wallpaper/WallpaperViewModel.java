package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Activity-scoped state of the "set wallpaper" screens: the latest native ad result of the shared
 * native loader. The screens start the ad's own loading when the result is not loaded yet.
 */
public class WallpaperViewModel extends AndroidViewModel {
    private static final String TAG = "WallpaperViewModel";

    private final MutableLiveData<NativeAdResult> nativeAdResult = new MutableLiveData<>();
    private final CompositeDisposable disposables = new CompositeDisposable();

    public WallpaperViewModel(@NonNull Application application) {
        super(application);
        disposables.add(MainAdsLoader.getInstance(application).getNativeLoader().getResults()
                .subscribe(result -> nativeAdResult.postValue(result),
                        e -> Log.e(TAG, "getResults", e)));
    }

    public LiveData<NativeAdResult> getNativeAdResult() {
        return nativeAdResult;
    }

    @Override
    protected void onCleared() {
        disposables.clear();
    }
}
