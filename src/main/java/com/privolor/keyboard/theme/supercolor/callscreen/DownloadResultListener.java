/*
 * Turns download-service result bundles into WallpaperDownloadState events on an RxJava emitter.
 * Progress bundles emit progress. Zip success emits success and completes, while download error or
 * no download emits error and completes. Emissions are skipped once the emitter is disposed, but
 * both terminal cases always unregister the state handler.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.os.Bundle;

import com.privolor.keyboard.IOnResult;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.ObservableEmitter;

class DownloadResultListener implements IOnResult<Bundle> {

    final String packageName;
    final ObservableEmitter emitter;
    final DownloadPackageService.DownloadStateHandler stateHandler;
    final Context context;

    DownloadResultListener(String packageName, ObservableEmitter emitter, DownloadPackageService.DownloadStateHandler stateHandler, Context context) {
        this.packageName = packageName;
        this.emitter = emitter;
        this.stateHandler = stateHandler;
        this.context = context;
    }

    @Override
    public void finish(Bundle data) {
        // A missing status makes the string switch throw NullPointerException; unknown statuses
        // are ignored.
        String status = data.getString("package_status");
        switch (status) {
            case "download_progress":
                int progress = data.getInt("package_progress");
                if (!this.emitter.isDisposed()){
                    this.emitter.onNext(WallpaperDownloadState.progress(progress));
                }
                break;
            case "zip_success":
                if (!this.emitter.isDisposed()){
                    this.emitter.onNext(WallpaperDownloadState.success());
                    this.emitter.onComplete();
                }
                // Outside the disposed check, so the handler is released even when no subscriber
                // remains.
                this.stateHandler.unregister(this.context);
                break;
            case "download_error":
            case "no_download":
                if (!this.emitter.isDisposed()){
                    this.emitter.onNext(WallpaperDownloadState.error());
                    this.emitter.onComplete();
                }
                this.stateHandler.unregister(this.context);
                break;
        }
    }
}
