/*
 * Shows a bottom sheet that reminds the user to apply the paired live wallpaper, with its preview
 * video playing in a child fragment. The apply button closes the sheet in detail mode or when no
 * wallpaper is named. Otherwise it applies the wallpaper if it is already on disk, or downloads it
 * with a progress bar and then applies it. Applying looks the package up in AppManager, requests
 * camera permission for camera-type wallpapers, closes the sheet and posts an OnApplyPackage event
 * 200 ms later. Close and back either post Main.ExitAppEvent or dismiss, depending on
 * exitOnDismiss. Every dismissal posts a DialogDissmisedEvent that carries wallpaperReady.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.GlobalEventBus;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.MainViewModel;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.callscreen.ExoPlayerFragment;
import com.privolor.keyboard.theme.supercolor.callscreen.PermissionHelper;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.AppDiskManagerBase;
import com.privolor.livewallpaper.data.AppManager;
import com.privolor.livewallpaper.data.InstalledAppRepository;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.events.DialogDissmisedEvent;
import com.privolor.livewallpaper.events.OnApplyPackage;
import com.privolor.livewallpaper.inappcontent.DownloadPackageService;

public class ForgotApplyWallpaperBSD extends BottomSheetDialogFragment {
    /**
     * Stays WALLPAPER_APPLY unless the arguments carry "next_screen". WALLPAPER_DETAIL relabels
     * the apply button and makes it only close the sheet.
     */
    private NextScreen nextScreen = NextScreen.WALLPAPER_APPLY;
    /**
     * The suffix after "com.privolor.livewallpaper." in the package name that is applied or
     * downloaded. Empty or "none" means there is nothing to apply.
     */
    private String shortName;
    private View downloadParent;
    private TextView applyButton;
    private TextView downloadingText;
    private TextView percentageText;
    private View closeButton;
    private View closeView;
    private ProgressBar progressBar;
    /**
     * When true, close and back post Main.ExitAppEvent instead of dismissing. It defaults to true
     * when the argument is absent.
     */
    private boolean exitOnDismiss = true;
    private FirebaseAnalytics analytics;
    /**
     * Set only after a "zip_success" status. It is reported to listeners through
     * DialogDissmisedEvent in onDismiss.
     */
    private boolean wallpaperReady = false;
    private String eventParamCase = "";
    private String themeType = "";
    /**
     * Receives status bundles from DownloadPackageService for the current package. It stays null
     * until the first startDownload call.
     */
    private DownloadPackageService.DownloadStateHandler downloadStateHandler;
    private MainViewModel mainViewModel;

    /**
     * The close listener is kept in a field, so one instance serves both the close button and the
     * close view.
     */
    private final View.OnClickListener applyClickListener = this::onApplyClicked;
    private final View.OnClickListener closeClickListener = this::onCloseClicked;

    public enum NextScreen {
        WALLPAPER_APPLY,
        WALLPAPER_DETAIL
    }

    /**
     * The argument keys written here must match the keys read back in onCreateView.
     */
    public static ForgotApplyWallpaperBSD newInstance(String shortName, NextScreen nextScreen, boolean exitOnDismiss, String eventParamCase) {
        Bundle args = new Bundle();
        args.putString("shortname", shortName);
        args.putSerializable("next_screen", nextScreen);
        args.putBoolean("exit_on_dismiss", exitOnDismiss);
        args.putString("event_param_case", eventParamCase);
        ForgotApplyWallpaperBSD fragment = new ForgotApplyWallpaperBSD();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_wallpaper_forgot_apply, container);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        Bundle args = getArguments();
        if (args != null) {
            shortName = args.getString("shortname");
            if (args.containsKey("next_screen")) {
                // The containsKey check keeps the WALLPAPER_APPLY default when no screen was
                // passed.
                nextScreen = (NextScreen) args.getSerializable("next_screen");
            }
            exitOnDismiss = args.getBoolean("exit_on_dismiss", true);
            eventParamCase = args.getString("event_param_case", "");
        }

        // Comes from config.pairedLW.preview_video, or is "" when the config or pairedLW is
        // missing.
        String videoUri = getPreviewVideo();
        ExoPlayerFragment videoFragment = ExoPlayerFragment.newInstance(videoUri, getContentType());
        // Uses replace, so recreating the view puts a new player in the container instead of
        // stacking a second one.
        getChildFragmentManager().beginTransaction().replace(R.id.wallpaper_forgot_video, videoFragment, "ExoPlayerFragment").commit();

        bindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Posted on every dismissal, including after an apply. wallpaperReady is false here when
        // the wallpaper was already on disk, because only the download path sets it.
        GlobalEventBus.getInstance().post(new DialogDissmisedEvent(wallpaperReady, shortName));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A download still running when the sheet goes away no longer reports to it.
        if (downloadStateHandler != null) {
            downloadStateHandler.unregister(getContext());
        }
    }

    private void bindViews(View view) {
        // This one flag picks both the button label and the message text.
        boolean nextDetail = NextScreen.WALLPAPER_DETAIL.equals(nextScreen);
        applyButton = view.findViewById(R.id.wallpaper_forgot_btn_apply);
        applyButton.setText(nextDetail ? R.string.next : R.string.remind_lw_btn_apply);
        applyButton.setOnClickListener(applyClickListener);
        closeButton = view.findViewById(R.id.wallpaper_forgot_btn_close);
        closeButton.setOnClickListener(closeClickListener);
        closeView = view.findViewById(R.id.close);
        closeView.setOnClickListener(closeClickListener);
        downloadParent = view.findViewById(R.id.wallpaper_forgot_download_parent);
        progressBar = view.findViewById(R.id.progress_bar);
        downloadingText = view.findViewById(R.id.downloadingTheme);
        percentageText = view.findViewById(R.id.percentage);
        TextView textView = view.findViewById(R.id.wallpaper_forgot_text);
        String descriptionText = "       " + getString(nextDetail ? R.string.remind_lw_message_detail : R.string.remind_lw_message_apply);
        textView.setText(descriptionText);
    }

    private void onCloseClicked(View view) {
        // Does nothing while the sheet is not showing; with exitOnDismiss set it leaves the app,
        // otherwise it only closes the sheet.
        if (getShowsDialog()) {
            if (exitOnDismiss) {
                GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
            } else {
                dismiss();
            }
        }
    }

    /**
     * Logs the click first. It then resolves the click in this order: detail mode, no wallpaper
     * named, wallpaper already on disk, and finally the download path.
     */
    private void onApplyClicked(View view) {
        sendFirebaseEvent("Popup_Exit", "click_apply");
        if (NextScreen.WALLPAPER_DETAIL.equals(nextScreen)) {
            dismissSheet();
            return;
        }
        if (hasNoWallpaper()) {
            dismissSheet();
            return;
        }

        if (WallpaperHelper.isWallpaperOnDisk(getContext(), shortName)) {
            applyWallpaper();
        } else {
            startDownload();
        }
    }

    private boolean hasNoWallpaper() {
        // True for a name that StringUtils.isEmpty rejects, or for the literal "none".
        return StringUtils.isEmpty(shortName) || "none".equals(shortName);
    }

    private void showDownloadParent() {
        downloadParent.setVisibility(View.VISIBLE);
    }

    private void hideDownloadParent() {
        downloadParent.setVisibility(View.GONE);
    }

    private void showButtons() {
        applyButton.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void hideButtons() {
        applyButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void dismissSheet() {
        // Runs on every call, even when getShowsDialog() is false and the sheet stays up.
        mainViewModel.openWallpaperDetail(false);
        if (getShowsDialog()) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view starts with the buttons shown and the download progress hidden. startDownload
        // swaps them, and a finished or failed download swaps them back.
        showButtons();
        hideDownloadParent();
        // This is logged each time the view is created, so a recreated sheet logs "show" again.
        sendFirebaseEvent("Popup_Exit", "show");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL,
                R.style.BottomSheetDialogTheme);
        // The view model is scoped to the activity, so openWallpaperDetail(false) in dismissSheet
        // reaches state that the host screen shares.
        mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back follows the same rule as the close button. With exitOnDismiss it posts ExitAppEvent
        // and leaves the sheet in place; otherwise the default back handling runs.
        Dialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme) {
            @Override
            public void onBackPressed() {
                if (exitOnDismiss) {
                    GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
                } else {
                    super.onBackPressed();
                }
            }
        };
        // The behavior is set up when the dialog shows, so the sheet opens fully expanded.
        dialog.setOnShowListener(dialogInterface -> setupBottomSheet(dialogInterface));
        return dialog;
    }

    private static void setupBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // Uses 85% of the whole display height. For example, 2000 px gives a peek height of 1700
        // px.
        int height = (int) ((Resources.getSystem().getDisplayMetrics().heightPixels) * 0.85f);
        // With skipCollapsed, dragging down from expanded goes straight to hidden and never stops
        // at the peek height.
        bottomSheetBehavior.setSkipCollapsed(true);
        bottomSheetBehavior.setFitToContents(true);
        bottomSheetBehavior.setPeekHeight(height);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Called from the apply button, after a finished download, and after camera permission is
     * granted. Each call repeats the lookup and the permission check.
     */
    private void applyWallpaper() {
        Context context = requireContext();
        String packageName = "com.privolor.livewallpaper." + shortName;
        LiveWallpaper liveWallpaper = AppManager.getInstance(context).getAppByPackageName(packageName);
        // A first miss triggers one refresh of the installed apps, followed by a single second
        // lookup. A second miss is not retried.
        if (liveWallpaper == null) {
            // refresh the installed apps and look the package up again
            InstalledAppRepository.get().setContext(context);
            InstalledAppRepository.get().fetchInstalledApps("on apply package");
            liveWallpaper = AppManager.getInstance(context).getAppByPackageName(packageName);
        }

        // Returns without closing the sheet. onRequestPermissionsResult calls this method again
        // once permission is granted. A null wallpaper skips this check.
        if (liveWallpaper != null && liveWallpaper.isTypeCamera() && !PermissionHelper.hasCameraPermission(getContext())) {
            PermissionHelper.requestCameraPermission(this);
            return;
        }

        final Handler handler = new Handler(Looper.getMainLooper());
        ThemeSettings.setClickPopupExitApplyLw(context);

        // dismissSheet below still runs afterwards, so openWallpaperDetail(false) is called on
        // every path that reaches here.
        boolean openingFullHome = getShowsDialog();
        if (openingFullHome) {
            dismissAllowingStateLoss();
        }

        dismissSheet();
        // When the package is still not found, the sheet is closed but no apply event is posted.
        if (liveWallpaper == null) {
            return;
        }
        // The event is posted 200 ms after the dismissal on the main looper. The lambda captures
        // only packageName, so it does not depend on this fragment still being attached.
        handler.postDelayed(() -> publishApplyEvent(packageName), 200);
    }

    private static void publishApplyEvent(String packageName) {
        OnApplyPackage appPackage = OnApplyPackage.newBuilder().packageName(packageName)
                .showPreviewScreen(true)
                .build();
        GlobalEventBus.getInstance().post(appPackage);
    }

    /**
     * Hides the buttons and shows the progress area until onDownloadStateChanged reports success
     * or failure.
     */
    private void startDownload() {
        hideButtons();
        showDownloadParent();

        String packageName = "com.privolor.livewallpaper." + shortName;
        // Created once and reused if the download is started again; it is unregistered on success,
        // and on error or no_download it is unregistered and dropped, so a new try makes a new one.
        if (downloadStateHandler == null) {
            downloadStateHandler = new DownloadPackageService.DownloadStateHandler(getContext(), packageName, this::onDownloadStateChanged);
        }

        // A saved config with pairedLW gives a full URL built from the resource base URL and
        // pairedLW.resource. Otherwise the server base URL plus "res/" is passed to
        // doStartDownload together with the package name. Both write into the "downloadedThemes/"
        // apps directory.
        ConfigResponse config = ConfigResponse.load(getContext());
        if (config != null && config.pairedLW != null) {
            String url = AppSettings.getResourceBaseUrl(getContext()) + config.pairedLW.resource;
            DownloadPackageService.doStartDownloadWithFullUrl(getContext(), packageName, url, AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        } else {
            String serverThemes = AppSettings.getServerBaseUrl() + "res/";
            DownloadPackageService.doStartDownload(getContext(), packageName, serverThemes, AppDiskManagerBase.getAppsDir(getContext(), "downloadedThemes/").getAbsolutePath(), null);
        }
    }

    private void onDownloadStateChanged(Bundle intent) {
        String status = intent.getString("package_status");
        intent.getBoolean("package_duplicate", false);
        // Statuses not listed here fall through with no effect.
        switch (status) {
            case "download_started":
                Log.d("ForgotApplyWallpaperBSD", "mDownloadStateHandler - STARTED");
                break;
            case "download_progress":
                // The bar and the label show the percentage as given. For example, 42 shows as
                // "42%".
                updateProgress(intent.getInt("package_progress"));
                break;
            case "zip_success":
                // The bar is forced to 100 before completion, because the last progress report may
                // have been below that.
                updateProgress(100);
                // onDownloadComplete may call applyWallpaper, and it does so before wallpaperReady
                // is set on the next line.
                onDownloadComplete();
                wallpaperReady = true;
                downloadStateHandler.unregister(getContext());
                break;
            // The buttons come back so the user can try again or close; a new handler is made for
            // the next try, since an unregistered one hears nothing more.
            case "download_error":
            case "no_download":
                downloadStateHandler.unregister(getContext());
                downloadStateHandler = null;
                showButtons();
                hideDownloadParent();
                break;
        }
    }

    /**
     * The UI is always reset and the event always logged. The wallpaper is applied only while the
     * activity is alive and this sheet is visible and not being removed, so a sheet already closed
     * only updates its views.
     */
    private void onDownloadComplete() {
        downloadingText.setText(R.string.download_complete);
        showButtons();
        hideDownloadParent();
        sendFirebaseEvent("Popup_Exit", "show_preview");
        Activity activity = getActivity();
        if (activity == null || activity.isDestroyed() || !isVisible() || isRemoving()) {
            return;
        }
        applyWallpaper();
    }

    /**
     * Expects 0 to 100, and the same value drives both the bar and the label.
     */
    private void updateProgress(int progress) {
        String text = progress + "%";
        progressBar.setProgress(progress);
        percentageText.setText(text);
    }

    /**
     * Any exception while building or logging the event is logged and reported to FirebaseHelper,
     * so an analytics failure never ends the click that sent it.
     */
    private void sendFirebaseEvent(String eventKey, String action) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("type", getThemeType());
            bundle.putString("action", action);
            bundle.putString("case", eventParamCase);
            getAnalytics(getContext()).logEvent(eventKey, bundle);
        } catch (Exception e) {
            Log.e("ForgotApplyWallpaperBSD", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results carrying this request code are handled.
        if (requestCode == 9799) {
            // An empty result array, as when the request is interrupted, does nothing, with no
            // toast and no retry.
            if (grantResults.length > 0) {
                boolean allGranted = true;
                // A single denied entry counts as a refusal and shows the toast instead of
                // applying.
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
                if (allGranted) {
                    applyWallpaper();
                } else {
                    Toast.makeText(getContext(), "Camera permission is required for this wallpaper", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Created on the first event and reused afterwards.
     */
    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    private String getContentType() {
        return "wallpaper";
    }

    private String getThemeType() {
        // Cached only once it is non-empty, so an empty value from ThemeSettings is looked up
        // again on the next event.
        if (StringUtils.isEmpty(themeType)) {
            themeType = ThemeSettings.getMainFeature(getContext());
        }
        return themeType;
    }

    private String getPreviewVideo() {
        ConfigResponse config = ConfigResponse.load(getContext());
        if (config != null) {
            AppAttrib liveWallpaper = config.pairedLW;
            if (liveWallpaper != null) {
                return liveWallpaper.preview_video;
            }
        }
        return "";
    }

}
