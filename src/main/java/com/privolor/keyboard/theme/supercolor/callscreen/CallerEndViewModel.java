package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

/**
 * Holds the native ad of the after-call screen. The screen often opens while the rest of the app is
 * not running, so this model loads its own ad.
 */
public class CallerEndViewModel extends AndroidViewModel {

    private AdmobNativeLoader nativeLoader;
    private MutableLiveData<NativeAdResult> nativeAdResult;
    private Disposable adSubscription;

    public CallerEndViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * The ad starts loading on the first call; every result of the loader is set on the main
     * thread, and the LiveData keeps the last one across configuration changes.
     */
    public LiveData<NativeAdResult> getNativeAdResult() {
        if (nativeAdResult == null) {
            nativeAdResult = new MutableLiveData<>();
            adSubscription = getNativeLoader().getResults()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> nativeAdResult.setValue(result),
                            e -> Log.e("CallerEndViewModel", "getNativeAdResult", e));
        }
        return nativeAdResult;
    }

    private AdmobNativeLoader getNativeLoader() {
        if (nativeLoader == null) {
            nativeLoader = new AdmobNativeLoader(getApplication(), getApplication().getString(R.string.admob_native_after_call), "admob_native_after_call", 1, null, new ArrayList());
            nativeLoader.load();
        }
        return nativeLoader;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (adSubscription != null) {
            adSubscription.dispose();
        }
    }
}
