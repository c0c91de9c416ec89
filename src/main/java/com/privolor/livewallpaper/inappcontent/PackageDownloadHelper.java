package com.privolor.livewallpaper.inappcontent;

import android.util.Log;

import com.privolor.keyboard.IOnResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one package file with OkHttp for a DownloadRunnable.
 */
public class PackageDownloadHelper {
    private static final String TAG = "PackageDownloadHelper";

    public PackageDownloadHelper() {
    }

    /**
     * Writes the body of url to dest. onStarted runs once the server has answered, and the percent
     * goes to onProgressPercent each time it grows (only when the length is known). Returns false
     * on an HTTP error, an IO error, or when the task stops running (cancel), and true when the
     * whole body was written.
     */
    public boolean downloadOkHttp(DownloadPackageService.DownloadRunnable task, String url, File dest,
                                  Runnable onStarted, IOnResult<Integer> onProgressPercent) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.e(TAG, "downloadOkHttp " + url + " code " + response.code());
                return false;
            }
            if (onStarted != null) {
                onStarted.run();
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            long written = 0;
            int lastPercent = -1;
            byte[] buffer = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(dest)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!task.isRunning()) {
                        return false;
                    }
                    out.write(buffer, 0, read);
                    written += read;
                    if (total > 0 && onProgressPercent != null) {
                        int percent = (int) (written * 100 / total);
                        if (percent > lastPercent) {
                            lastPercent = percent;
                            onProgressPercent.finish(percent);
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "downloadOkHttp " + url, e);
            return false;
        }
    }
}
