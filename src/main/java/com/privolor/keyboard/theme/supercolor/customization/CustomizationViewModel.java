package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.MainAdsLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

/**
 * Activity-scoped native ad of the customization screens. The shared native ad is requested when
 * the screen opens; its results pass through getNativeAdStream and the last one is kept in
 * getNativeAdLiveData. getShowLoading is true while that request is on its way.
 */
public class CustomizationViewModel extends AndroidViewModel {

    private final AdmobNativeLoader nativeLoader;
    private final MutableLiveData<NativeAdResult> nativeAdLiveData = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showLoading = new MutableLiveData<>(false);
    private final Disposable nativeAdDisposable;

    public CustomizationViewModel(@NonNull Application application) {
        super(application);
        nativeLoader = MainAdsLoader.getInstance(application).getNativeLoader();
        nativeLoader.load();
        showLoading.setValue(nativeLoader.isLoading());
        nativeAdDisposable = nativeLoader.getResults().subscribe(this::onNativeAdResult);
    }

    private void onNativeAdResult(NativeAdResult result) {
        showLoading.postValue(false);
        nativeAdLiveData.postValue(result);
    }

    public Observable<NativeAdResult> getNativeAdStream() {
        return nativeLoader.getResults();
    }

    public LiveData<NativeAdResult> getNativeAdLiveData() {
        return nativeAdLiveData;
    }

    public LiveData<Boolean> getShowLoading() {
        return showLoading;
    }

    @Override
    protected void onCleared() {
        nativeAdDisposable.dispose();
    }
}
