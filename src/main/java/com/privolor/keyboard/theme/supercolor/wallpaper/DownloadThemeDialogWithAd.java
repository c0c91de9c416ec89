/*
 * Shows a progress dialog while a theme package downloads, either for real through
 * DownloadPackageService or as a timed fake. onCreateView reads the short name and optional URL
 * from the arguments, then bindViews wires the views and starts one of the two downloads. Real
 * progress arrives through a DownloadStateHandler callback, and only a finished unzip marks the
 * download complete. On dismiss, the dialog posts a DialogDissmisedEvent carrying that flag and
 * the short name on the global event bus. onStop stops the fake ticker, and onDestroy unregisters
 * the real handler.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.IOnResult;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class DownloadThemeDialogWithAd extends DialogFragment implements View.OnClickListener {

    public interface DownloadWithAd {
    }

    private FrameLayout adContainer;

    private RelativeLayout progressLayout;
    private ProgressBar progressBar;
    private TextView downloadingText;
    private TextView percentageText;

    private ImageView closeButton;

    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * Set only on "zip_success"; onDismiss reports it, so a dismissal mid-download reports false.
     */
    private boolean downloadCompleted = false;

    /**
     * Holds the fake-download subscription; onStop clears it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private FirebaseAnalytics analytics;
    private String shortName;
    private String downloadUrl;
    private NativeAdResult nativeAd;

    /**
     * Creates the instance on first use and reuses it afterwards.
     */
    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(context);
        return analytics;
    }

    public DownloadThemeDialogWithAd() {
    }

    private Disposable tickDisposable;
    private CountDownTimer fakeDownloadTimer;

    /**
     * Without arguments the real download is used.
     */
    private boolean isFakeDownload() {
        Bundle arguments = getArguments();
        if (arguments == null)
            return false;
        return arguments.getBoolean("arg_use_fake_download", false);
    }

    public static DownloadThemeDialogWithAd newInstance(String shortname, boolean isFakeDownload) {
        return newInstanceWithUrl(shortname, isFakeDownload, null);
    }
    /**
     * The key spellings here must match the reads in isFakeDownload and onCreateView; newInstance
     * passes a null URL.
     */
    public static DownloadThemeDialogWithAd newInstanceWithUrl(String shortname, boolean isFakeDownload, String downloadUrl) {
        Bundle args = new Bundle();
        args.putString("shortname", shortname);
        args.putString("arg_dowload_url", downloadUrl);
        args.putBoolean("arg_use_fake_download", isFakeDownload);

        DownloadThemeDialogWithAd fragment = new DownloadThemeDialogWithAd();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any exception while logging is caught, written to the log and reported through
     * FirebaseHelper, so an analytics failure never interrupts the dialog.
     */
    private void sendFirebaseEvent(String tag, String action, String label) {
        try {
            Bundle eventParams = new Bundle();
            eventParams.putString("action", action);
            eventParams.putString("shortname", label);
            getAnalytics(getContext()).logEvent(tag, eventParams);
        } catch (Exception e) {
            Log.e("DownCallerThemeDialog", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    private void showCompleteState() {
        downloadingText.setText(R.string.download_complete);
        sendFirebaseEvent("Caller_Animations_Gallery", "theme_download_completed", shortName);
    }

    private void setProgress(int value) {
        progressBar.setProgress(value);
        // A value of 42, for example, shows as "42%".
        percentageText.setText(value + "%");
    }

    private void bindViews(View view) {
        adContainer = view.findViewById(R.id.adContainer);
        progressBar = view.findViewById(R.id.progress_bar);
        closeButton = view.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(this);
        downloadingText = view.findViewById(R.id.downloadingTheme);
        percentageText = view.findViewById(R.id.percentage);
        progressLayout = view.findViewById(R.id.progressLayout);
        // Exactly one of the two downloads starts each time the view is created.
        if (isFakeDownload()) {
            startFakeDownload();
        } else {
            startRealDownload();
        }
    }

    private void startRealDownload() {
        // The handler is made once and reused. Its callback turns each status Bundle into progress
        // or completion on this dialog.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), shortName, new IOnResult<Bundle>() {
                @Override
                public void finish(Bundle result) {
                    String packageStatus = result.getString("package_status");
                    boolean packageDuplicate = result.getBoolean("package_duplicate", false);
                    switch (packageStatus) {
                        case "download_started":
                            Log.d("DownCallerThemeDialog", "mDownloadStateHandler - STARTED");
                            break;
                        case "download_progress":
                            int progress = result.getInt("package_progress");
                            setProgress(progress);
                            break;
                        case "download_success":
                            // nothing to do until the package is unzipped
                            break;
                        // An error or a "no_download" status only stops listening; the dialog
                        // stays open and is not marked complete.
                        case "download_error":
                            downloadStateHandler.unregister(getContext());
                            break;
                        case "no_download":
                            downloadStateHandler.unregister(getContext());
                            break;
                        case "zip_success":
                            // Completion comes only after unzipping: the bar jumps to 100, the
                            // text changes, the flag is set for onDismiss and the handler stops
                            // listening.
                            setProgress(100);
                            showCompleteState();
                            downloadCompleted = true;
                            downloadStateHandler.unregister(getContext());
                            break;
                    }
                }
            });
        }
        // A non-empty URL is downloaded as given; otherwise the package is fetched by short name
        // from the server base URL plus "res/". Both write under the app's "downloadedThemes/"
        // directory.
        if (StringUtils.isNotEmpty(downloadUrl)) {
            DownloadPackageService.doStartDownloadWithFullUrl(getContext(), shortName, downloadUrl,
                    AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        } else {
            DownloadPackageService.doStartDownload(getContext(), shortName, AppSettings.getServerBaseUrl() + "res/",
                    AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        }
    }

    private void startFakeDownload() {

        // interval emits 0, 1, 2 and so on once a second, starting one second after subscription;
        // observing on the main thread lets map update the views.
        Disposable disposable = Observable.interval(1, TimeUnit.SECONDS, Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .map((Long count) -> {
                    // Progress is (count + 1) / (count + 2): count 0 gives 50%, count 1 gives 66%
                    // and count 7 gives 88%, approaching but never reaching 100.
                    float current = (float) count + 1f;
                    float done = current / (float) (count + 2);
                    float percent = done * 100f;
                    int value = (int) (Math.floor(percent));
                    setProgress(value);
                    return count;
                })
                .takeWhile((Long count) -> {
                    // map runs before takeWhile, so the first rejected count still moves the bar.
                    // Without a native ad, counts 0 to 8 are shown (up to 90%), about nine
                    // seconds. With one, counts 0 to 3 are shown (up to 80%), about four seconds.
                    if (nativeAd == null) {
                        if (count < 8) {
                            return true;
                        }
                    } else {
                        if (count <= 2) {
                            return true;
                        }
                    }
                    return false;

                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (Long count) -> {
                        },
                        (Throwable err) -> {
                            Log.e("DownCallerThemeDialog", "startFakeDownload", err);
                        },
                        () -> {
                            // Completion, reached when takeWhile first returns false, fills the
                            // bar to 100.
                            setProgress(100);
                        }
                );

        disposables.add(disposable);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Log.d("ABSDIALOGFRAG", "Exception", e);
            super.show(manager, tag);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the close button is handled; dismissing triggers onDismiss and its event.
        switch (view.getId()) {
            case R.id.btnClose:
                dismiss();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloading_theme_dialog, container);

        if (getShowsDialog()) {
            // Window setup applies only when shown as a dialog, since only then does getDialog
            // return a dialog.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Prevent grey background
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Keep the dialog open when touched outside
            getDialog().setCanceledOnTouchOutside(false);
        }
        // The arguments are read before bindViews because starting a download needs shortName and
        // downloadUrl.
        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString("shortname");
            downloadUrl = args.getString("arg_dowload_url");
        }
        bindViews(view);
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Listeners learn whether the package finished unzipping and which theme it was.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(this.downloadCompleted, shortName));
    }

    @Override
    public void onStop() {
        // Stopping disposes any tick subscription and cancels any timer that has been set. clear()
        // disposes the fake interval while leaving the composite usable for later adds.
        if (tickDisposable!=null) tickDisposable.dispose();
        if (fakeDownloadTimer != null) fakeDownloadTimer.cancel();
        disposables.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A download still running when the dialog goes away no longer reports to it.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

}
