package com.privolor.keyboard.theme.supercolor.wallpaper.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * Shown instead of the system prompt once the user has refused the phone state permission before,
 * when the system may no longer ask: it explains why the call screen needs it and opens the app's
 * settings page, where it can be allowed.
 */
public class PhoneStatePermissionDialog extends DialogFragment {

    @StringRes
    protected int getMessageRes() {
        return R.string.permission_dialog_phone_state_message;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission_settings, container, false);
        ((TextView) view.findViewById(R.id.permission_dialog_message)).setText(getMessageRes());
        view.findViewById(R.id.permission_dialog_settings).setOnClickListener(v -> openAppSettings());
        view.findViewById(R.id.permission_dialog_cancel).setOnClickListener(v -> dismiss());
        return view;
    }

    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        dismiss();
    }
}
