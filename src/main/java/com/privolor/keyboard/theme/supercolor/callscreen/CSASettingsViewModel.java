package com.privolor.keyboard.theme.supercolor.callscreen;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

/**
 * Holds the native ad of the call-screen animation settings.
 */
public class CSASettingsViewModel extends AndroidViewModel {

    private AdmobNativeLoader nativeLoader;

    public CSASettingsViewModel(@NonNull Application application) {
        super(application);
    }

    /**
     * Built and loaded on the first call, then reused while the screen lives. Results arrive on
     * the main thread, because the screen draws them into its views.
     */
    public Observable<NativeAdResult> getNativeAdObservable() {
        if (nativeLoader == null) {
            nativeLoader = new AdmobNativeLoader(getApplication(), getApplication().getString(R.string.admob_native_csa_settings), "admob_native_csa_settings", 1, null, new ArrayList());
            nativeLoader.load();
        }
        return nativeLoader.getResults().observeOn(AndroidSchedulers.mainThread());
    }
}
