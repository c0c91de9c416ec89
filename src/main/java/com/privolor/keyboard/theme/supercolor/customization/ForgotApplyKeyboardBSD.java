/*
 * Shows a bottom sheet that reminds the user to apply the keyboard, with a preview video, an apply
 * button and close controls. Factory methods put the options into arguments, and onCreate reads
 * them back with defaults. onViewCreated picks the video and binds the buttons, and the dialog's
 * show listener then expands the sheet. The apply button either asks the shared MainViewModel to
 * open keyboard detail or opens the store listing. Close and back either dismiss the sheet or post
 * an exit event, depending on exitOnDismiss. Analytics events record when the sheet is shown and
 * when apply is clicked.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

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
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.Constants;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;
import com.privolor.keyboard.theme.utils.Utility;

public class ForgotApplyKeyboardBSD extends BottomSheetDialogFragment {

  /**
   * Sets what the apply button does: KEYBOARD_DETAIL opens the detail screen through
   * MainViewModel, and KEYBOARD_DOWNLOAD opens the store URL.
   */
  public enum NextScreen {
    KEYBOARD_DETAIL,
    KEYBOARD_DOWNLOAD
  }

  /**
   * Used when the arguments carry no next_screen entry.
   */
  private NextScreen nextScreen = NextScreen.KEYBOARD_DETAIL;
  private MainViewModel mainViewModel;
  private TextView applyButton;
  private View closeButton;
  private View closeIconButton;
  private FirebaseAnalytics analytics;
  /**
   * When true, close and back post Main.ExitAppEvent instead of dismissing. It also defaults to
   * true when the argument is absent.
   */
  private boolean exitOnDismiss = true;
  private boolean showAdLabel;
  /**
   * Ends the store referrer when non-empty; otherwise the keyboard display name is used there.
   */
  private String shortName;
  /**
   * Sent as the case parameter of each analytics event; empty when no value is given.
   */
  private String eventParamCase = "";
  /**
   * An empty string means not yet loaded; getThemeType fills it from ThemeSettings.
   */
  private String cachedThemeType = "";
  /**
   * Takes precedence over the config and theme preview videos when non-empty.
   */
  private String previewVideoUrl;
  /**
   * Selects the alternate layout and a sheet as tall as the display.
   */
  private boolean showFullscreen;

  public ForgotApplyKeyboardBSD() {
    // Required empty public constructor
  }

  /**
   * Sets only three arguments, so onCreate applies its defaults for the rest: no ad label, no
   * short name, no explicit video and normal height.
   */
  public static ForgotApplyKeyboardBSD newInstance(NextScreen nextScreen,
                                                   String eventParamCase,
                                                   boolean exitOnDismiss) {
    Bundle args = new Bundle();
    args.putSerializable("next_screen", nextScreen);
    args.putString("event_param_case", eventParamCase);
    args.putBoolean("exit_on_dismiss", exitOnDismiss);
    ForgotApplyKeyboardBSD fragment = new ForgotApplyKeyboardBSD();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Create new instance with ad label support
   * @param nextScreen The next screen to navigate to
   * @param eventParamCase Event parameter case for analytics
   * @param exitOnDismiss Whether to exit app on dismiss
   * @param showAdLabel Whether to show ad label
   * @param shortName Optional short name for referrer
   */
  public static ForgotApplyKeyboardBSD newInstanceWithAdLabel(NextScreen nextScreen,
                                                   String eventParamCase,
                                                   boolean exitOnDismiss,
                                                   boolean showAdLabel,
                                                   String shortName) {
    Bundle args = new Bundle();
    args.putSerializable("next_screen", nextScreen);
    args.putString("event_param_case", eventParamCase);
    args.putBoolean("exit_on_dismiss", exitOnDismiss);
    args.putBoolean("show_ad_label", showAdLabel);
    args.putString("arg_shortname", shortName);

    ForgotApplyKeyboardBSD fragment = new ForgotApplyKeyboardBSD();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Create new instance with video URL and show fullscreen option
   * @param nextScreen The next screen to navigate to
   * @param eventParamCase Event parameter case for analytics
   * @param exitOnDismiss Whether to exit app on dismiss
   * @param showAdLabel Whether to show ad label
   * @param shortName Optional short name for referrer
   * @param previewVideoUrl Preview video URL; when empty the config or theme preview is used
   * @param showFullscreen Whether to show fullscreen mode
   */
  public static ForgotApplyKeyboardBSD newInstanceWithVideo(NextScreen nextScreen,
                                                   String eventParamCase,
                                                   boolean exitOnDismiss,
                                                   boolean showAdLabel,
                                                   String shortName,
                                                   String previewVideoUrl,
                                                   boolean showFullscreen) {
    Bundle args = new Bundle();
    args.putSerializable("next_screen", nextScreen);
    args.putString("event_param_case", eventParamCase);
    args.putBoolean("exit_on_dismiss", exitOnDismiss);
    args.putBoolean("show_ad_label", showAdLabel);
    args.putString("arg_shortname", shortName);
    args.putString("arg_preview_video_url", previewVideoUrl);
    args.putBoolean("arg_show_fullscreen", showFullscreen);

    ForgotApplyKeyboardBSD fragment = new ForgotApplyKeyboardBSD();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The style is set here, before onCreateDialog builds the dialog with the same theme.
    setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
    // Scoped to the activity, so openKeyboardDetail reaches the view model that the host activity
    // shares.
    mainViewModel = ViewModelProviders.of(getActivity()).get(MainViewModel.class);
    Bundle args = getArguments();
    // Without arguments, every field keeps its initializer value.
    if(args != null){
      if(args.containsKey("next_screen")){
        nextScreen = (NextScreen) args.getSerializable("next_screen");
      }
      eventParamCase = args.getString("event_param_case", "");
      exitOnDismiss = args.getBoolean("exit_on_dismiss", true);
      showAdLabel = args.getBoolean("show_ad_label", false);
      shortName = args.getString("arg_shortname", null);
      previewVideoUrl = args.getString("arg_preview_video_url", null);
      showFullscreen = args.getBoolean("arg_show_fullscreen", false);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    int layoutId = R.layout.bsd_keyboard_forgot_apply;
    if(showFullscreen){
      layoutId = R.layout.bsd_more_themes_apply_keyboard;
    }
    View root = inflater.inflate(layoutId, container);
    // Only in dialog mode does it remove the title and make the window transparent, so that only
    // the layout's own background shows.
    if(getShowsDialog()) {
      getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
    return root;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Pick the preview video: explicit URL, paired keyboard config, or theme preview
    ConfigResponse configResponse = ConfigResponse.load(getContext());
    // Precedence is a non-empty previewVideoUrl, then the config's video when ConfigResponse loads
    // and reports a paired keyboard, then the current theme's preview. For example, with no URL
    // argument and no stored config, getThemePreviewUrl is used.
    String videoUrl = StringUtils.isNotEmpty(previewVideoUrl) ?
            previewVideoUrl :
            configResponse != null
                    && configResponse.hasPairedKeyboard()
          ? configResponse.getPreviewVideo()
          : getThemePreviewUrl();
    ExoPlayerFragment playerFragment =
          ExoPlayerFragment.newInstance(videoUrl, getPreviewImageKey());
    // Replaces any player already in the video container.
    getChildFragmentManager().beginTransaction()
          .replace(R.id.keyboard_forgot_video, playerFragment, "ExoPlayerFragment").commit();


    // Binds the buttons; the show event below is logged each time the view is created.
    bindViews(view);


    // Log Firebase Analytics event for popup view
    sendFirebaseEvent("Popup_Exit", "show");
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The null checks cover use without a dialog or before a window exists.
    if (getDialog() != null && getDialog().getWindow() != null) {
      getDialog().getWindow().setWindowAnimations(
            R.style.BottomSheetDialogAnimation);
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Overrides back: with exitOnDismiss set it posts Main.ExitAppEvent and leaves the sheet open;
    // otherwise the default back handling runs.
    Dialog dialog =
          new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme) {
            @Override
            public void onBackPressed() {
              if(shouldExitOnDismiss(ForgotApplyKeyboardBSD.this)) {
                GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
              } else {
                super.onBackPressed();
              }
            }
          };
    // The bottom-sheet container only exists once the dialog is shown, so its behavior is
    // configured in the show listener.
    dialog.setOnShowListener(dialog1 -> setupBottomSheet(dialog1));
    return dialog;
  }

  private void setupBottomSheet(DialogInterface dialogInterface) {
    BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialogInterface;
    FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
    BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

    // Calculate different heights based on fullscreen mode
    int peekHeight = (int) (Resources.getSystem().getDisplayMetrics().heightPixels * 0.85f);

    if(showFullscreen){
      // Fullscreen mode - 100% height
      peekHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
      bottomSheetBehavior.setPeekHeight(peekHeight);
      ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
      if (layoutParams != null) {
        // Setting the layout height as well makes the sheet itself fill the display, not just its
        // peek height.
        layoutParams.height = peekHeight;
      }
      bottomSheet.setLayoutParams(layoutParams);
    }

    // With skipCollapsed, a downward drag from the expanded state goes straight to hidden instead
    // of stopping at the peek height.
    bottomSheetBehavior.setSkipCollapsed(true);
    bottomSheetBehavior.setFitToContents(true);
    bottomSheetBehavior.setPeekHeight(peekHeight);
    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
  }

  /**
   * Created with the fragment; both lambdas only forward to the click handlers.
   */
  private final View.OnClickListener applyClickListener = view -> {
    onApplyClicked(view);
  };

  private final View.OnClickListener closeClickListener = view -> {
    onCloseClicked(view);
  };

  /**
   * Created on the first event and reused afterwards.
   */
  private FirebaseAnalytics getAnalytics(Context context) {
    if(analytics == null) {
      analytics = FirebaseAnalytics.getInstance(context);
    }
    return analytics;
  }

  private String getPreviewImageKey() {
    return "preview_img";
  }

  private String getThemeType() {
    // Looks up ThemeSettings again on each call while the stored value stays empty.
    if(StringUtils.isEmpty(cachedThemeType)) {
      cachedThemeType = ThemeSettings.getMainFeature(getContext());
    }
    return cachedThemeType;
  }

  private String getThemePreviewUrl() {
    String themeName = ThemeUtils.getKeyboardDisplayName();
    return Utility.getPreviewVideoUrl(getContext(), themeName);
  }

  private static boolean shouldExitOnDismiss(ForgotApplyKeyboardBSD bsd) {
    return bsd.exitOnDismiss;
  }

  private void sendFirebaseEvent(String eventName, String action) {
    // Any exception while building or logging the event is logged and reported through
    // FirebaseHelper, so an analytics failure does not interrupt the popup.
    try {
      Bundle bundle = new Bundle();
      // Each event carries the theme type, the action (show or click_apply) and the caller's case
      // string.
      bundle.putString("type", getThemeType());
      bundle.putString("action", action);
      bundle.putString("case", eventParamCase);
      getAnalytics(getContext()).logEvent(eventName, bundle);
    } catch (Exception e) {
      Log.e("ForgotApplyKeyboardBSD", "sendFirebaseEvent", e);
      FirebaseHelper.logException(e);
    }
  }

  private void onCloseClicked(View v) {
    // Does nothing when the fragment is embedded rather than shown as a dialog. With exitOnDismiss
    // set, the sheet stays open and the ExitAppEvent handler decides what follows.
    if(getShowsDialog()) {
      if(exitOnDismiss) {
        GlobalEventBus.getInstance().post(new Main.ExitAppEvent());
      } else {
        dismiss();
      }
    }
  }

  private void onApplyClicked(View v) {
    sendFirebaseEvent("Popup_Exit", "click_apply");
    // On the detail path no store click is recorded; the view model opens the detail screen with
    // false, and then the sheet closes.
    if(NextScreen.KEYBOARD_DETAIL.equals(nextScreen)) {
      mainViewModel.openKeyboardDetail(false);
      if(getShowsDialog()) {
        dismiss();
      }
      return;
    }

    // Records the get-keyboard click in ThemeSettings before leaving for the store.
    ThemeSettings.setClickGetKeyboard(getContext());
    // The referrer is percent-encoded as one query value: %3D is '=', %26 is '&', and %252B
    // encodes '+' twice. For example, when shortName is null or empty, the display name follows
    // shortName%3D at the end of the URL.
    Main.openUrl(getContext(), Constants.WAVE_KEYBOARD_STORE_URL
          + "&referrer=utm_source%3D" +  ThemeUtils.getKeyboardPackageName() + "%26utm_medium%3Dkbt_dialog_exit%26utm_term%3Ddownload%252Bwave%252Bkeyboard" + "%26shortName%3D"
            +
          (shortName == null || shortName.isEmpty() ?
                ThemeUtils.getKeyboardDisplayName() :
                shortName));
    if(getShowsDialog()) {
      dismiss();
    }
  }

  private void bindViews(View root) {

    // buttons
    boolean showDetailCopy = NextScreen.KEYBOARD_DETAIL.equals(nextScreen);
    applyButton = root.findViewById(R.id.keyboard_forgot_btn_apply);
    applyButton.setText(showDetailCopy ? R.string.next : R.string.remind_kb_btn_download);
    applyButton.setOnClickListener(applyClickListener);
    closeButton = root.findViewById(R.id.keyboard_forgot_btn_close);
    closeButton.setOnClickListener(closeClickListener);
    // The close button and the close icon share one listener, so both follow exitOnDismiss.
    closeIconButton = root.findViewById(R.id.close);
    closeIconButton.setOnClickListener(closeClickListener);
    ((TextView) root.findViewById(R.id.keyboard_forgot_text))
          .setText(
            "       " +
            (showDetailCopy ?
                  getString(R.string.remind_kb_message_detail) :
                  getString(R.string.remind_kb_message_download)));
    // ad label
    root.findViewById(R.id.ad_label);
  }

}
