package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.util.Log;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.data.PairedCallScreen;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.helper.WallpaperDownloadState;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Downloads call-screen themes through DownloadPackageService. A theme archive holds a folder
 * named after the theme with its frame_0.png ... frame_47.png; it is unzipped into the
 * "callerThemes/" folder, where RingingAnimation and RingingExperience read the frames.
 */
public class CallScreenDownloadHelper {

    private static final String TAG = "CallScreenDownload";

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public CallScreenDownloadHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns a cold Observable: each subscription registers its own state handler and starts the
     * download. It emits the progress, then success or error, and completes. The application
     * context is kept so the handler and the service outlive the caller's Activity.
     */
    public static Observable<WallpaperDownloadState> downloadTheme(Context context, String themeName) {
        Context appContext = context.getApplicationContext();
        return Observable.create(emitter -> {
            DownloadPackageService.DownloadStateHandler stateHandler = new DownloadPackageService.DownloadStateHandler();
            stateHandler.init(appContext, themeName, new DownloadResultListener(themeName, emitter, stateHandler, appContext));
            startServiceDownload(appContext, themeName);
        });
    }

    /**
     * The call screen paired in the config is fetched from its resource path on the resource CDN;
     * any other theme from the server "res/" folder by its name.
     */
    private static void startServiceDownload(Context context, String themeName) {
        String unzipPath = AppDiskManagerBase.getAppsDir(context, "callerThemes/").getAbsolutePath();
        PairedCallScreen pairedCallScreen = ConfigResponse.load(context).getPairedCallscreen();
        if (pairedCallScreen != null && themeName.equals(pairedCallScreen.getShortname()) && StringUtils.isNotEmpty(pairedCallScreen.resources)) {
            String url = AppSettings.getResourceBaseUrl(context) + pairedCallScreen.resources;
            DownloadPackageService.doStartDownloadWithFullUrl(context, themeName, url, unzipPath, null);
        } else {
            DownloadPackageService.doStartDownload(context, themeName, AppSettings.getServerBaseUrl() + "res/", unzipPath, null);
        }
    }

    /**
     * Starts the download and only logs its outcome; the frames are picked up the next time the
     * animation is loaded.
     */
    public void startDownload(String themeName) {
        disposables.add(downloadTheme(context, themeName).subscribe(
                downloadState -> logDownloadState(themeName, downloadState),
                e -> Log.e(TAG, "startDownload " + themeName, e)));
    }

    private static void logDownloadState(String themeName, WallpaperDownloadState downloadState) {
        if (downloadState.isSuccess()) {
            Log.d(TAG, "downloaded " + themeName);
        } else if (downloadState.isFinished()) {
            Log.w(TAG, "Error downloading " + themeName);
        }
    }

    /**
     * Stops listening to the running downloads; the service finishes them anyway. The helper can
     * start new downloads afterwards.
     */
    public void dispose() {
        disposables.clear();
    }
}
