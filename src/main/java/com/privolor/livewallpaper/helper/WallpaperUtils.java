/*
 * Starts package downloads, exposes their status as an Observable of WallpaperDownloadState, and
 * checks whether a package exists on disk. downloadWallpaper does no work until subscription, and
 * then each subscriber starts its own download through startDownload. startDownload registers a
 * DownloadStateHandler listener that forwards success, error and progress bundles to that
 * subscriber's emitter. The stream ends after success or error, and the handler is unregistered
 * then.
 */
package com.privolor.livewallpaper.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.privolor.keyboard.IOnResult;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.io.File;

public class WallpaperUtils {

    public static Observable downloadWallpaper(Context context, final String packageName,
                                               String fileName, String fullUrl) {
        // The application context is captured so that the Observable, which may outlive the
        // caller, does not hold on to an Activity.
        Context ctx = context.getApplicationContext();
        return Observable.create(emitter -> {
            startDownload(ctx, packageName, fileName, fullUrl, emitter);
        });
    }

    public static boolean isDownloaded(Context context, String packageName) {
        // Looks for <filesDir>/downloads/<packageName> and checks only that the path exists, not
        // whether it is a file or a folder.
        File file = new File(context.getFilesDir(), "downloads" + File.separator + packageName);
        return file.exists();
    }

    private static void startDownload(Context ctx, String packageName,
                                      String fileName, String fullUrl, ObservableEmitter emitter) {
        DownloadPackageService.DownloadStateHandler downloadStateHandler = new DownloadPackageService.DownloadStateHandler();
        // The listener is registered before the download starts so it is already in place when the
        // first status bundle arrives.
        downloadStateHandler.init(ctx, packageName, new IOnResult<Bundle>() {
            @Override
            public void finish(Bundle bundle) {
                String status = bundle.getString("package_status", "");
                Log.d("WallpaperUtils", "received status " + status + " for " + packageName + " ref " +
                        this);
                switch (status) {
                    case "zip_success":
                        if (!emitter.isDisposed()) {
                            emitter.onNext(WallpaperDownloadState.success());
                            emitter.onComplete();
                        }
                        downloadStateHandler.unregister(ctx);
                        break;
                    case "download_error":
                        if (!emitter.isDisposed()) {
                            emitter.onNext(WallpaperDownloadState.error());
                            emitter.onComplete();
                        }
                        downloadStateHandler.unregister(ctx);
                        break;
                    case "download_progress":
                        int progress = bundle.getInt("package_progress");
                        if (!emitter.isDisposed()) {
                            emitter.onNext(WallpaperDownloadState.progress(progress));
                        }
                        break;
                }
            }
        });
        // For fileName "a.zip" the path is <filesDir>/downloads/vfx/a.zip, and the package name is
        // not part of it.
        String savePath = new File(ctx.getFilesDir(), "downloads" + File.separator +
                "vfx" + File.separator + fileName).getAbsolutePath();
        DownloadPackageService.doStartDownloadWithFullUrl(ctx, packageName, fullUrl, savePath,
                null);
    }

}
