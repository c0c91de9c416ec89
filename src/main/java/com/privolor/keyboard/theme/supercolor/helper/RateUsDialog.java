/*
 * Shows a rate-us prompt that works either as a dialog or as an embedded fragment. Its button
 * opens the store page for the keyboard package, and its close button dismisses it only in dialog
 * mode. Every resume records in ThemeSettings that the prompt has been seen.
 */
package com.privolor.keyboard.theme.supercolor.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.keyboard.theme.supercolor.Main;

public class RateUsDialog extends DialogFragment {

    private void openStoreListing(View v) {
        Main.openUrl(getContext(), Utility.buildStoreLink(ThemeUtils.getKeyboardPackageName(), null));
    }

    private void onCloseClicked(View v) {
        if (getShowsDialog()) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window changes apply only in dialog mode, where a dialog exists. They drop the title
        // bar and make the window background transparent, so only the inflated layout is visible.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_rate_us, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume rather than only the first, so the flag is set whenever the
        // prompt becomes visible.
        ThemeSettings.setRateUsDialogSeen(getContext(), true);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        root.findViewById(R.id.dialog_rate_us_button).setOnClickListener(v -> openStoreListing(v));
        root.findViewById(R.id.dialog_rate_us_close).setOnClickListener(v -> onCloseClicked(v));
        ImageView image = root.findViewById(R.id.dialog_rate_us_image);

    }
}
