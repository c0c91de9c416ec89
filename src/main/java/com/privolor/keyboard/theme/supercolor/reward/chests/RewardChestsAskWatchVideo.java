/*
 * Shows a dialog asking whether to watch a video to open another chest. It shares the activity's
 * RewardsViewModel, so choosing watch emits a new UI state through requestRewardedAd before the
 * dialog closes, while close only dismisses.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProviders;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;

public class RewardChestsAskWatchVideo extends DialogFragment
{


    private RewardsViewModel viewModel;
    public static RewardChestsAskWatchVideo newInstance()
    {
        return new RewardChestsAskWatchVideo();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping to the activity gives this dialog the same RewardsViewModel instance the rest of
        // the rewards screen observes.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only applies when shown as a dialog. The title has to be dropped before content is set,
        // and the transparent background lets the layout's own shape show.
        if (getShowsDialog())
        {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return inflater.inflate(R.layout.dialog_reward_ask_watch_video_to_open_chest, container, false);
    }
    
    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
    {

        View btnClose = v.findViewById(R.id.btnClose);
        View btnWatch = v.findViewById(R.id.btnYes);
        btnClose.setOnClickListener((view) -> onCloseClick(view));
        btnWatch.setOnClickListener((view) -> onWatchClick(view));

    }
    
        
    /**
     * requestRewardedAd emits a state where only showError is true. Any follow-up happens in
     * whatever observes the UI state stream.
     */
    private void onWatchClick(View view)
    {
        viewModel.requestRewardedAd();
        dismiss();
    }
    
    private void onCloseClick(View view)
    {
        dismiss();
    }
}
