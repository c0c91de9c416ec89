/*
 * Shows a notice that a reward is still locked, with a single OK button as its only control.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

public class RewardLockedDialog extends DialogFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Uses the two-argument inflate, which attaches the view to container when one is given,
        // unlike the other fragments here, which pass false.
        View rootView = inflater.inflate(R.layout.dialog_reward_locked, container);

        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Unlike the ask-open-now dialog, a stray tap beside this dialog does not cancel it;
            // only the OK handler reacts.
            getDialog().setCanceledOnTouchOutside(false);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        final View btnOk = root.findViewById(R.id.reward_locked_ok);
        btnOk.setOnClickListener(this::onOkClick);
    }

    private void onOkClick(View btnOk) {
        if (getShowsDialog()) {
            dismiss();
        }
    }
}
