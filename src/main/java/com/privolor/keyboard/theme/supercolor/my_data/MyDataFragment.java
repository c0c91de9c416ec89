/*
 * Shows a privacy screen with a stop-tracking switch, a consent-reset button and a delete-data
 * button, each backed by a GDPRHelper call. Switching tracking off or deleting data first goes
 * through a confirmation dialog, and only the Yes button performs the GDPRHelper action. Switching
 * tracking back on calls GDPRHelper straight away. Each confirmed action also logs a Firebase
 * Analytics event through sendFirebaseEvent, which catches and logs any exception so a failure
 * there does not stop the screen.
 */
package com.privolor.keyboard.theme.supercolor.my_data;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jakewharton.rxbinding2.view.RxView;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.FirebaseHelper;
import com.privolor.keyboard.theme.utils.GDPRHelper;

import java.util.concurrent.TimeUnit;

public class MyDataFragment extends Fragment {

    /**
     * Set in onViewCreated and read again by onDisableTrackingCancelled, which uses it to put the
     * switch back off.
     */
    private Switch stopTrackingSwitch;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_data, container, false);
    }

    /**
     * The dialog is not cancelable, so the user must press Yes or No. If back or an outside tap
     * could dismiss it, neither handler would run and the switch would stay on while tracking
     * stayed unchanged.
     */
    private void showDisableTrackingDialog() {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.disable_tracking_dialog_title))
                .setMessage(getString(R.string.disable_tracking_dialog_content))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.no), (dialog1, which) -> {
                    onDisableTrackingCancelled(dialog1, which);
                })
                .setPositiveButton(getString(R.string.yes),
                        (dialog1, which) -> this.onStopTrackingConfirmed(dialog1,
                                which))
                .create();
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so the colour must be
        // set after show().
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.negativeButtonGray));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        stopTrackingSwitch = view.findViewById(R.id.stop_tracking_switch);
        View resetConsentButton = view.findViewById(R.id.reset_personalised_data_consent);
        View deleteDataButton = view.findViewById(R.id.delete_data);

        // The switch means "stop tracking", so it is checked when tracking is disabled, the
        // inverse of isTrackingEnabled.
        stopTrackingSwitch.setChecked(!GDPRHelper.isTrackingEnabled(getContext()));
        // The listener is attached after the initial setChecked so that restoring the saved state
        // does not open the dialog or call enableTracking.
        stopTrackingSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            this.onTrackingSwitchChanged(btn, isChecked);
        });

        if (GDPRHelper.isConsentResetAvailable(getContext())) {
            resetConsentButton.setVisibility(View.VISIBLE);
        }

        // throttleFirst passes the first click and drops further clicks for 2500 ms. With clicks
        // at 0, 1000 and 3000 ms, only the clicks at 0 and 3000 reach onResetConsentClicked.
        RxView.clicks(resetConsentButton)
                .throttleFirst(2500L, TimeUnit.MILLISECONDS)
                .subscribe(o -> this.onResetConsentClicked(o));
        RxView.clicks(deleteDataButton)
                .throttleFirst(1000L, TimeUnit.MILLISECONDS)
                .subscribe(o -> this.onDeleteDataClicked(o));

        sendFirebaseEvent("screen_my_data", "show");
    }

    private void onTrackingSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // This also runs when onDisableTrackingCancelled calls setChecked(false), so cancelling
        // the dialog reaches the else branch and calls enableTracking.
        if (isChecked) {
            // if the Switch is turned ON, show a dialog asking for confirmation
            showDisableTrackingDialog();
        } else {
            // if the Switch is turned OFF, enable tracking
            GDPRHelper.enableTracking(requireContext().getApplicationContext());
        }
    }

    private void showDeleteDataDialog() {
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.delete_data_dialog_title))
                .setMessage(getString(R.string.delete_data_dialog_content))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.no), (dialog1, which) -> dismissDialog
                        (dialog1, which))
                .setPositiveButton(getString(R.string.yes), (dialog1, which) -> this.onDeleteDataConfirmed(dialog1, which))
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(requireContext(),
                R.color.negativeButtonGray));
    }

    /**
     * Handles the No button of the delete dialog and only closes it, leaving the data untouched.
     */
    private static void dismissDialog(DialogInterface dialog1, int which) {
        dialog1.dismiss();
    }

    /**
     * Deletes the data before logging the event, dismissing the dialog and showing the
     * confirmation toast.
     */
    private void onDeleteDataConfirmed(DialogInterface dialog, int which) {
        GDPRHelper.deleteData(requireContext().getApplicationContext());
        sendFirebaseEvent("delete_data", "true");
        dialog.dismiss();
        Toast.makeText(getContext(),
                getString(R.string.delete_data_completed), Toast.LENGTH_LONG).show();
    }

    /**
     * setChecked(false) fires the switch listener again with false, which calls
     * GDPRHelper.enableTracking.
     */
    private void onDisableTrackingCancelled(DialogInterface dialog, int which) {
        stopTrackingSwitch.setChecked(false);
        dialog.dismiss();
    }

    private void onStopTrackingConfirmed(DialogInterface dialog, int which) {
        GDPRHelper.disableTracking(requireContext().getApplicationContext());
        sendFirebaseEvent("stop_tracking", "true");
        dialog.dismiss();
    }

    private void onDeleteDataClicked(Object o) {
        showDeleteDataDialog();
    }

    /**
     * The single "action" key carries eventValue, for example "show" for the screen event and
     * "true" for confirmed actions.
     */
    private void sendFirebaseEvent(String eventName, String eventValue) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("action", eventValue);
            FirebaseAnalytics.getInstance(getContext()).logEvent(eventName,
                    bundle);
        } catch (Exception e) {
            Log.e("MyDataFragment", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }

    }

    /**
     * The event is logged before the reset, and the reset gets the Activity rather than the
     * application context.
     */
    private void onResetConsentClicked(Object o) {
        sendFirebaseEvent("disable_personalised_ads", "true");
        GDPRHelper.resetConsent(getActivity());
    }

}
