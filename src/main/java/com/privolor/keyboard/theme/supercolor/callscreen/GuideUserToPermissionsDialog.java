/*
 * A dialog on a generic alert layout whose title, message and two buttons are filled in code. The
 * later button closes the dialog. The permissions button opens this app's system details settings
 * page, where the user grants permissions by hand.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

public class GuideUserToPermissionsDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated against parent for its layout params but not attached; the fragment manager
        // adds the returned view to the container itself.
        View v = inflater.inflate(R.layout.material_alert_generic, parent, false);

        // When the fragment is embedded rather than shown as a dialog there is no window, so
        // styling is skipped.
        if (getShowsDialog()) {
            // disable title
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // set background transparent
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView textView = v.findViewById(R.id.txtTitle);
        textView.setText(R.string.caller_stats_unlock_text);

        textView = v.findViewById(R.id.txtMessage);
        textView.setText(R.string.caller_stats_guide_user_to_activate_permissions);

        textView = v.findViewById(R.id.btnNegative);
        textView.setText(R.string.caller_stats_unlock_later);
        textView.setOnClickListener(view -> onCancelClicked(view));

        textView = v.findViewById(R.id.btnPositive);
        textView.setText(R.string.caller_stats_unlock_permissions);
        textView.setOnClickListener(view -> onGrantClicked(view));
        return v;
    }

    private void onCancelClicked(View v) {
        // Outside dialog mode there is nothing to dismiss, so the button does nothing.
        if (getShowsDialog()) {
            getDialog().dismiss();
        }
    }

    private void onGrantClicked(View v) {
        openAppSettings();
    }

    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI narrows the settings page to this app's own entry.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        // The settings page is started for a result under request code 1343, so the result is
        // delivered to this fragment rather than the host activity.
        startActivityForResult(intent, 1343);
    }
}
