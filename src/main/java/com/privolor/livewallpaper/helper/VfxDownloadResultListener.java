/*
 * Maps download status bundles to WallpaperDownloadState events on an RxJava emitter, logging
 * under the fixed label "vfx_v3" rather than a package name. Success or error emits one state,
 * completes the stream and unregisters the handler; progress emits the "package_progress" value
 * and keeps listening. The emitter, handler and context fields are assigned from outside and must
 * be set before finish is called.
 */
package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.privolor.keyboard.IOnResult;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.ObservableEmitter;

class VfxDownloadResultListener implements IOnResult<Bundle> {
    ObservableEmitter emitter;
    DownloadPackageService.DownloadStateHandler handler;
    Context context;

    @Override
    public void finish(Bundle bundle) {
        String status = bundle.getString("package_status", "");
        Log.d("WallpaperUtils", "received status " + status + " for vfx_v3 ref " +
                this);
        switch (status) {
            case "zip_success":
                if (!emitter.isDisposed()) {
                    emitter.onNext(WallpaperDownloadState.success());
                    emitter.onComplete();
                }
                handler.unregister(context);
                break;
            case "download_error":
                if (!emitter.isDisposed()) {
                    emitter.onNext(WallpaperDownloadState.error());
                    emitter.onComplete();
                }
                handler.unregister(context);
                break;
            case "download_progress":
                // Bundle.getInt returns 0 when the key is missing, so a progress status without a
                // value reports 0.
                int progress = bundle.getInt("package_progress");
                if (!emitter.isDisposed()) {
                    emitter.onNext(WallpaperDownloadState.progress(progress));
                }
                break;
        }
    }
}
