/*
 * Shows a caller-screen activation prompt with a preview video and leads the user through the
 * overlay permission, then the other caller permissions, before turning on a caller theme. OK and
 * Try again both run the same check: a missing overlay permission sets a pending flag and opens
 * the system overlay settings, and onResume picks the flag up when the user returns. Once the
 * overlay is granted, runtime permissions are requested and their result either activates the
 * theme or leaves. Both exits remove this fragment and pop the whole back stack. Analytics events
 * mark the prompt being shown, OK clicks, activation and each permission result.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.StringUtils;

public class CallerActivationFragment extends BaseFragment {

    /**
     * Created on first use by getAnalytics and reused afterwards.
     */
    private FirebaseAnalytics analytics;

    /**
     * Info panel, visible by default; replaced by bottomWarning when the user comes back from
     * settings still without the overlay permission.
     */
    private ViewGroup bottomInfo;
    private ViewGroup bottomWarning;

    /**
     * Raw LiveData holding a Boolean, hence the cast in isOverlayPending; it is null until
     * bindViews runs.
     */
    private MutableLiveData overlayRequested;

    /**
     * Shared by OK and Try again, so a retry reruns the full permission check from the start.
     */
    private final View.OnClickListener clickListener = (View view) -> onOkClicked(view);

    /**
     * Writes the caller settings first, so they are kept even if closing the screen throws.
     * POP_BACK_STACK_INCLUSIVE with a null name pops every back stack entry.
     */
    private void activateDefaultTheme() {

        sendFirebaseEvent("Caller_Activation_Deeplink", "activation_dl_activated");

        CallerSettings.setCallerEnabled(getContext(), true);
        CallerSettings.setCallScreenShortname(getContext(), "neonlinescallscreen");
        CallerSettings.setCallerActivated(getContext(), true);

        try {
            getFragmentManager().beginTransaction().remove(this).commit();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e("CallerActivation", "activateDefaultCallerTheme", e);
        }
    }

    /**
     * Same exit as activateDefaultTheme, but without touching any caller settings.
     */
    private void continueToMainScreen() {
        try {
            getFragmentManager().beginTransaction().remove(this).commit();
            getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } catch (Exception e) {
            Log.e("CallerActivation", "continueToMainScreen", e);
        }
    }

    private FirebaseAnalytics getAnalytics(Context context) {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    /**
     * True only when the flag exists and holds TRUE; a null field or a null value counts as not
     * pending.
     */
    private boolean isOverlayPending() {
        return overlayRequested != null
                && overlayRequested.getValue() != null
                && (Boolean) overlayRequested.getValue();
    }

    /**
     * Checks run in a fixed order: overlay permission first, then runtime permissions, and only
     * with both held is the theme activated directly.
     */
    private void onOkClicked(View v) {

        sendFirebaseEvent("Caller_Activation_Deeplink", "activation_dl_click_ok");

        CallerSettings.setCallerPromoDismissed(getContext(), false);

        Context context = getContext();

        if (!PermissionHelper.canDrawOverlays(context)) {

            // Remembered so that onResume can continue once the user returns from the settings screen
            overlayRequested.setValue(true);

            Uri uri = Uri.parse("package:" + context.getPackageName());

            Intent overlayPermissionIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri);
            // The return from settings is handled in onResume through overlayRequested, not
            // through this request code.
            startActivityForResult(overlayPermissionIntent, 9797);
            CallerSettings.setAskOverlayPermission(getContext(), false);

        } else if (!PermissionHelper.hasPermissions(context)) {

            // The answer arrives in onRequestPermissionsResult, which does not check this request
            // code.
            PermissionHelper.requestPermissions(this, 1337);

        } else {
            activateDefaultTheme();
        }
    }

    private void onLaterClicked(View v) {
        continueToMainScreen();
    }

    /**
     * Logs one event under eventName, with the action string under the "action" key. Any failure
     * is logged and swallowed, so analytics cannot interrupt the activation flow.
     */
    private void sendFirebaseEvent(String eventName, String event) {
        try {
            Bundle params = new Bundle();

            params.putString("action", event);

            getAnalytics(getContext()).logEvent(eventName, params);

        } catch (Exception e) {
            Log.e("CallerActivation", "sendFirebaseEvent", e);
        }
    }

    /**
     * Like sendFirebaseEvent, but also adds the permission name and reports failures to
     * FirebaseHelper.
     */
    private void sendPermissionEvent(String eventName, String event, String permission) {
        try {
            Bundle params = new Bundle();

            params.putString("action", event);
            params.putString("permission", permission);

            getAnalytics(getContext()).logEvent(eventName, params);
        } catch (Exception e) {
            Log.e("CallerActivation", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    /**
     * Runs each time the view is created and resets the pending flag to false, so an overlay
     * request does not carry over into a new view.
     */
    private void bindViews(View root) {

        overlayRequested = new MutableLiveData();
        overlayRequested.setValue(false);

        bottomInfo = root.findViewById(R.id.caller_activation_bottom_info);
        bottomInfo.setVisibility(View.VISIBLE);

        bottomWarning = root.findViewById(R.id.caller_activation_bottom_warning);
        bottomWarning.setVisibility(View.GONE);

        View okButton = root.findViewById(R.id.caller_activation_next);
        okButton.setOnClickListener(clickListener);

        View tryAgainButton = root.findViewById(R.id.caller_activation_try_again);
        tryAgainButton.setOnClickListener(clickListener);

        root.findViewById(R.id.caller_activation_later).setOnClickListener(v -> {
            onLaterClicked(v);
        });
    }

    @Override
    public int getLayoutResId() {
        return R.layout.caller_activation_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only on first creation; after a restore the child fragment manager brings back the
        // existing player, so adding another would duplicate it.
        if (savedInstanceState == null) {
            String defaultTheme = AppSettings.getBaseUrl(getContext()) + "videos/callerthemespromo.mp4";
            String callerThemeId = CallerSettings.getCallScreenShortname(getContext());
            // For a stored shortname "abc" the URL is base + "callerthemes/abc.mp4". An empty
            // shortname falls back to the promo video.
            String videoUrl = StringUtils.isNotEmpty(callerThemeId)
                    ? AppSettings.getBaseUrl(getContext()) + "callerthemes/" + callerThemeId + ".mp4" : defaultTheme;

            ExoPlayerFragment playerFragment = ExoPlayerFragment.newInstanceWithOptions(videoUrl, "phone_movie_preview", 0.4861111F, -1);
            getChildFragmentManager().beginTransaction().replace(R.id.caller_activation_promo_video_preview, playerFragment, "ExoPlayerFragment").commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Iterates over grantResults and reads the permission name at the same index.
        for (int i = 0; i < grantResults.length; i++) {
            String permission = permissions[i];

            sendPermissionEvent("Caller_Activation_Deeplink",
                    (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            ? "permission_accepted" : "permission_denied",
                    permission);
        }

        // Once the permission dialog closes the flow always ends: it activates if both the overlay
        // and the caller permission are held, otherwise it goes on to the main screen.
        if (PermissionHelper.canDrawOverlays(getContext()) && PermissionHelper.hasPermissions(getContext())) {
            activateDefaultTheme();
        } else {
            continueToMainScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, but acts only after an overlay request started by OK or Try again;
        // the request is handled once.
        if (isOverlayPending()) {
            // Cleared before the checks, so a later resume without a new request does nothing.
            overlayRequested.setValue(false);
            if (PermissionHelper.canDrawOverlays(getContext())) {
                if (PermissionHelper.hasPermissions(getContext())) {
                    activateDefaultTheme();
                } else {
                    PermissionHelper.requestPermissions(this, 1337);
                }
            } else {
                // The warning panel holds the Try again button, which reruns onOkClicked.
                bottomInfo.setVisibility(View.GONE);
                bottomWarning.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // Logged each time the view is created, including after recreation.
        sendFirebaseEvent("Caller_Activation_Deeplink", "activation_dl_show");
    }
}
