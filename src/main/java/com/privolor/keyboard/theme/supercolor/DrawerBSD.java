/*
 * Full-height bottom sheet that serves as the main screen's navigation drawer. onCreate fetches
 * the activity-scoped MainViewModel and analytics, which the click handlers wired in onViewCreated
 * rely on, so they must be set before the view exists. onCreateDialog supplies a themed
 * BottomSheetDialog whose show listener expands the sheet to the screen height. Each item
 * dismisses the sheet, and all but settings log an analytics event, before navigating by starting
 * an activity, calling the host Main, or posting an action through the shared view model.
 */
package com.privolor.keyboard.theme.supercolor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.about.AboutActivity;
import com.privolor.keyboard.theme.supercolor.callscreen.CallscreensCarouselActivity;
import com.privolor.keyboard.theme.utils.GDPRHelper;

public class DrawerBSD extends BottomSheetDialogFragment {
    /**
     * Same instance the host activity gets from its ViewModelProvider, so actions posted here
     * reach whatever observes that activity-scoped model.
     */
    private MainViewModel viewModel;
    private FirebaseAnalytics analytics;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bsd_drawer, container, false);

        if (getShowsDialog()) {
            // requestFeature has to run before the dialog's content view is set, which the
            // fragment does only after this view is returned.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated layout visible.
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return view;
    }

    /**
     * Empty, but attaching a click listener makes the root clickable, so taps on empty parts of
     * the sheet are consumed by it.
     */
    private static void onRootClick(View view) {
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onWallpapersClick(View view) {
        analytics.logEvent("Drawer_Click_Wallpapers", new Bundle());
        dismiss();
        // The instanceof check also rules out null; under any other host activity the sheet just
        // closes.
        if (getActivity() != null && getActivity() instanceof Main) {
            ((Main) getActivity()).handleSetWallpaper(true);
        }
    }

    private void onCallscreensClick(View view) {
        analytics.logEvent("Drawer_Click_Callscreens", new Bundle());
        dismiss();
        startActivity(new Intent(getActivity(), CallscreensCarouselActivity.class));
    }

    private void onSettingsClick(View view) {
        dismiss();
        // The view model only posts the SETTINGS action; what opens is decided by whoever observes
        // it.
        viewModel.openSettings();
    }

    private void onHelpClick(View view) {
        analytics.logEvent("Drawer_Click_Help", new Bundle());
        dismiss();
        viewModel.openHelp();
    }

    private void onAboutClick(View view) {
        analytics.logEvent("Drawer_Click_About", new Bundle());
        dismiss();
        startActivity(new Intent(getActivity(), AboutActivity.class));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        view.findViewById(R.id.root).setOnClickListener(DrawerBSD::onRootClick);
        view.findViewById(R.id.close).setOnClickListener(this::onCloseClick);
        view.findViewById(R.id.drawer_my_wallpapers).setOnClickListener(this::onWallpapersClick);
        view.findViewById(R.id.drawer_callscreens).setOnClickListener(this::onCallscreensClick);
        view.findViewById(R.id.drawer_settings).setOnClickListener(this::onSettingsClick);
        view.findViewById(R.id.drawer_help).setOnClickListener(this::onHelpClick);
        view.findViewById(R.id.drawer_about).setOnClickListener(this::onAboutClick);

        View settingsBtn = view.findViewById(R.id.drawer_settings);
        // Settings stays visible only when GDPR applies or privacy options are required; for all
        // other users the item is gone, so onSettingsClick cannot fire.
        if (!GDPRHelper.isGdprApplicable(getContext()) && !GDPRHelper.isPrivacyOptionsRequired(getContext())) {
            // hide the settings button
            settingsBtn.setVisibility(View.GONE);
        }

        analytics.logEvent("Drawer_Open", new Bundle());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog window exists only after onCreateDialog, so the animation is set here,
        // guarded against a missing dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setWindowAnimations(R.style.BottomSheetDialogAnimation);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialogTheme);
        // The Material sheet container can be looked up only once the dialog is shown, so sizing
        // waits for the show listener.
        dialog.setOnShowListener(DrawerBSD::configureBottomSheet);
        return dialog;
    }

    private static void configureBottomSheet(DialogInterface dialogInterface) {
        BottomSheetDialog bsDialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = (FrameLayout) bsDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
        // System display metrics give the full screen height in pixels; on a 2400 px tall screen
        // both the peek height and the sheet height become 2400.
        DisplayMetrics ds = Resources.getSystem().getDisplayMetrics();
        int screenheight = ds.heightPixels;
        // Skipping the collapsed state makes a downward drag hide the sheet instead of stopping
        // halfway.
        behavior.setSkipCollapsed(true);
        behavior.setFitToContents(true);
        // The peek height equals the screen height, so the sheet opens at full height and stays
        // expanded.
        behavior.setPeekHeight(screenheight);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
        // Forcing the layout height to the screen height makes the sheet fill the screen even when
        // the drawer content is shorter.
        if (layoutParams != null) {
            layoutParams.height = screenheight;
        }
        bottomSheet.setLayoutParams(layoutParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Activity and Fragment can share a viewModel which is shared between activity and fragment(s).
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme);
        // A provider keyed on the activity, not the fragment, returns the activity's instance;
        // requireActivity throws if the fragment is not attached.
        viewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        analytics = FirebaseAnalytics.getInstance(requireActivity());
    }

}
