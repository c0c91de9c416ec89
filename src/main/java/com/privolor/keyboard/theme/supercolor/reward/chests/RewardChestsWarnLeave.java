/*
 * Asks the user to confirm leaving the chest screen while rewards are still unpicked. Only the yes
 * button reports to the activity-scoped RewardsViewModel through confirmLeave, and the close and
 * no buttons just dismiss.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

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
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

public class RewardChestsWarnLeave extends DialogFragment  {

    private RewardsViewModel viewModel;

    private void onCloseClick(View v) {
        dismiss();
    }


    private void onNoClick(View v) {
        dismiss();
    }

    private void onYesClick(View v) {
        viewModel.confirmLeave();
        dismiss();
    }

    public static RewardChestsWarnLeave newInstance() {
        return new RewardChestsWarnLeave();
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Scoped to the activity, so this is the same ViewModel instance that RewardChestsDialog
        // observes.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog()) {
            // Both window changes are made before the content view is set, which requestFeature
            // requires.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return inflater.inflate(R.layout.dialog_reward_warn_leave_daily_chests, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        View close = view.findViewById(R.id.btnClose);
        View no = view.findViewById(R.id.btnNo);
        View yes = view.findViewById(R.id.btnYes);
        close.setOnClickListener(v -> onCloseClick(v));
        no.setOnClickListener(v -> onNoClick(v));
        yes.setOnClickListener(v -> onYesClick(v));
    }

}
