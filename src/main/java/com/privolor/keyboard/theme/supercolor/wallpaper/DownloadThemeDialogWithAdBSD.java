/*
 * Runs one package download for as long as the sheet is shown. When the view is created, the sheet
 * starts the service download and creates a state handler whose callbacks move the progress bar
 * and change the status text. The handler stops listening on success, on error, on "no_download"
 * or when the view is destroyed. The completion flag set on success is reported when the sheet
 * closes. Subclasses change the target folder and the URL by overriding getUnzipPath and
 * getDownloadUrl, and build their arguments with buildArgs.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

/**
 * Bottom sheet that downloads a wallpaper package from its full resource URL into the
 * downloadedThemes folder, with the wallpaper's preview image above the progress. Closing it
 * posts DialogDissmisedEvent with whether the package was unpacked, so the list can relabel its
 * button.
 */
public class DownloadThemeDialogWithAdBSD extends BottomSheetDialogFragment {
    private static final String TAG = "DownloadThemeBSD";
    /**
     * Argument keys, read back in onCreate, onCreateView and getDownloadUrl; subclasses store
     * their values under the same keys through buildArgs.
     */
    protected static final String ARG_PACKAGE_NAME = "arg_package_name";
    protected static final String ARG_DOWNLOAD_URL = "arg_download_url";
    protected static final String ARG_PREVIEW_URL = "arg_preview_url";

    private ProgressBar progressBar;
    private TextView downloadingText;
    private TextView percentageText;
    /**
     * Created lazily in startDownload; it is unregistered in onDestroyView and on every final
     * status.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    /**
     * Set on "zip_success" and sent with DialogDissmisedEvent.
     */
    private boolean downloadCompleted = false;
    private String packageName;

    public static DownloadThemeDialogWithAdBSD newInstance(String packageName, String fullResourceUrl, String previewUrl) {
        DownloadThemeDialogWithAdBSD fragment = new DownloadThemeDialogWithAdBSD();
        fragment.setArguments(buildArgs(packageName, fullResourceUrl, previewUrl));
        return fragment;
    }

    protected static Bundle buildArgs(String packageName, String downloadUrl, String previewUrl) {
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        args.putString(ARG_DOWNLOAD_URL, downloadUrl);
        args.putString(ARG_PREVIEW_URL, previewUrl);
        return args;
    }

    /**
     * The folder the package is unpacked into.
     */
    protected String getUnzipPath() {
        return AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath();
    }

    protected String getDownloadUrl() {
        // Needs arguments to be set, as newInstance does; without them getArguments() is null and
        // this throws a NullPointerException.
        return getArguments().getString(ARG_DOWNLOAD_URL);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        // Read here, before the view exists, because startDownload and onDismiss both need it.
        packageName = getArguments().getString(ARG_PACKAGE_NAME);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_download_theme, container, false);
        progressBar = view.findViewById(R.id.progress_bar);
        downloadingText = view.findViewById(R.id.downloadingTheme);
        percentageText = view.findViewById(R.id.percentage);
        view.findViewById(R.id.btnClose).setOnClickListener(v -> dismiss());

        ImageView preview = view.findViewById(R.id.download_theme_preview);
        String previewUrl = getArguments().getString(ARG_PREVIEW_URL);
        // Without a preview URL the placeholder stays as the final image.
        if (StringUtils.isNotEmpty(previewUrl)) {
            Picasso.get().load(previewUrl).placeholder(R.drawable.image_loading_placeholder).into(preview);
        } else {
            preview.setImageResource(R.drawable.image_loading_placeholder);
        }

        // Runs on every view creation, so a recreated view asks the service to download again.
        startDownload();
        return view;
    }

    /**
     * A full URL is downloaded as given; without one the package comes from the server's "res/"
     * folder by its name.
     */
    private void startDownload() {
        if (downloadStateHandler == null) {
            // The handler hands each status Bundle to onDownloadState.
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), packageName, this::onDownloadState);
        }
        String url = getDownloadUrl();
        if (StringUtils.isNotEmpty(url)) {
            DownloadPackageService.doStartDownloadWithFullUrl(getContext(), packageName, url, getUnzipPath(), null);
        } else {
            // The "res/" suffix is appended with no separator, so the base URL must already end in
            // a slash.
            DownloadPackageService.doStartDownload(getContext(), packageName, AppSettings.getServerBaseUrl() + "res/", getUnzipPath(), null);
        }
    }

    private void onDownloadState(Bundle result) {
        // A missing status becomes "", which falls to the default branch and is only logged.
        String status = result.getString("package_status", "");
        switch (status) {
            case "download_progress":
                // For example, a progress of 42 puts the bar at 42 and shows "42%".
                setProgress(result.getInt("package_progress"));
                break;
            case "zip_success":
                setProgress(100);
                downloadingText.setText(R.string.download_complete);
                downloadCompleted = true;
                // After success the handler stops listening, so later statuses are ignored.
                downloadStateHandler.unregister(getContext());
                break;
            case "download_error":
                downloadingText.setText(R.string.download_failed);
                downloadStateHandler.unregister(getContext());
                break;
            case "no_download":
                // Ends listening without changing the text or the progress.
                downloadStateHandler.unregister(getContext());
                break;
            default:
                Log.d(TAG, "onDownloadState " + status);
                break;
        }
    }

    private void setProgress(int value) {
        progressBar.setProgress(value);
        percentageText.setText(value + "%");
    }

    @Override
    public void onDestroyView() {
        // This may unregister a second time when a final status already did.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted after every dismissal; downloadCompleted is still false if the sheet closed
        // before "zip_success" arrived.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(downloadCompleted, packageName));
    }
}
