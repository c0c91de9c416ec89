/*
 * Turns download status bundles for one package into WallpaperDownloadState events on an RxJava
 * emitter. The "package_status" value picks the branch: success or error emits one state,
 * completes the stream and unregisters the handler, while progress emits the current value and
 * keeps listening. The four fields are assigned from outside and must be non-null before finish
 * runs.
 */
package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.privolor.keyboard.IOnResult;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.ObservableEmitter;

class PackageDownloadResultListener implements IOnResult<Bundle> {
    String packageName;
    ObservableEmitter emitter;
    DownloadPackageService.DownloadStateHandler handler;
    Context context;

    @Override
    public void finish(Bundle bundle) {
        // A missing or null status becomes the default, so the switch never sees null, and any
        // unknown status matches no case and is ignored.
        String status = bundle.getString("package_status", "");
        Log.d("WallpaperUtils", "received status " + status + " for " + packageName + " ref " +
                this);
        switch (status) {
            case "zip_success":
                if (!emitter.isDisposed()) {
                    emitter.onNext(WallpaperDownloadState.success());
                    emitter.onComplete();
                }
                // Unregistering happens even when the subscriber has already disposed, so the
                // handler is released either way.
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
                int progress = bundle.getInt("package_progress");
                if (!emitter.isDisposed()) {
                    emitter.onNext(WallpaperDownloadState.progress(progress));
                }
                break;
        }
    }
}
