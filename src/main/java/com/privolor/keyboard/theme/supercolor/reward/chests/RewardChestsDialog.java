/*
 * Runs the daily reward chest screen as a full-screen dialog that shows up to two rewards the user
 * does not yet have, hidden among filler chests in a two-column grid. Tapping a chest opens a
 * watch-video prompt, but only when a rewarded ad has loaded. The activity-scoped RewardsViewModel
 * then sends UI states that either show the rewarded ad, record the open time and close, or remove
 * the reward animation. A reward earned from the ad sets a flag, and onResume turns that flag into
 * revealing the chosen chest through the adapter. The adapter's callbacks update the counters,
 * unlock the item and push the animation fragment, while UI-state subscriptions live from onStart
 * until onStop.
 */
package com.privolor.keyboard.theme.supercolor.reward.chests;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativePresenter;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResultAdmobUnified;
import com.privolor.keyboard.theme.supercolor.helper.FirebaseEventsHelper;
import com.privolor.keyboard.theme.supercolor.reward.RewardAnimationFragment;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.reward.RewardsViewModel;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.reward.RewardSettings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RewardChestsDialog extends DialogFragment implements RewardChestsAdapter.ChestListener {

    private static final String TAG = "DailyRewardChestsDialog";

    private RewardedAd rewardedAd;
    private RewardChestsAdapter adapter;
    private RewardsViewModel viewModel;
    /**
     * Set from the ad's reward callback while the full-screen ad covers this dialog, and read and
     * reset in onResume, so the chest reveal waits until the dialog is visible again.
     */
    private boolean rewardEarned = false;
    private boolean hasItems;
    /**
     * Becomes true once a chest result has been displayed, or right away when there is nothing to
     * claim.
     */
    private boolean resultShown = false;

    /**
     * Stays -1 until a chest is tapped, and keeps the last tapped position even if no video prompt
     * follows.
     */
    private int selectedPosition = -1;
    /**
     * openedCount rises on both onChestOpened and onRewardPicked, pickedCount only on picks, and
     * itemCount holds the number of real rewards (0 to 2) without the filler chests.
     */
    private int openedCount;
    private int pickedCount;
    private int itemCount;

    private CompositeDisposable disposables = new CompositeDisposable();
    private TextView titleView;
    private TextView subtitleView;
    private View closeButton;
    private RecyclerView chestsList;
    private ViewGroup adContainer;
    private FirebaseEventsHelper eventsHelper;

    /**
     * Once a shown ad is dismissed it cannot be shown again, so it is dropped and a new one is
     * requested for the next chest.
     */
    private final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
            // Drop the shown ad and load a fresh one.
            rewardedAd = null;
            loadRewardedAd();
        }

    };

    /**
     * Keeps only the most recently loaded ad; a failed load clears it, which makes
     * showWatchVideoPrompt return without prompting.
     */
    private RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            rewardedAd = null;
        }

        @Override
        public void onAdLoaded(@NonNull RewardedAd loadedAd) {
            super.onAdLoaded(rewardedAd);
            rewardedAd = loadedAd;
            rewardedAd.setFullScreenContentCallback(fullScreenCallback);
        }
    };

    /**
     * The ad request starts here, before the view exists, so an ad may be ready by the time a
     * chest is tapped; the ViewModel is taken from the activity so the prompt and warn-leave
     * dialogs share the same instance.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        eventsHelper = new FirebaseEventsHelper(getContext());

        loadRewardedAd();

        viewModel = ViewModelProviders.of(requireActivity()).get(RewardsViewModel.class);
        viewModel.resetNativeLoader();
        clearRewardState();

        // setStyle must run in onCreate, before onCreateDialog reads getTheme().
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
        setStyle(style, theme);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back first closes child fragments such as the reward animation, and only then applies
        // the same leave rule as the close button.
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();
                } else {
                    if (openedCount > 0 && hasPicksLeft()) {
                        showWarnLeave();
                    } else {
                        resetAndDismiss();
                    }
                }
            }
        };
    }

    /**
     * The UI-state stream drops states whose ready flag is set, and each branch of handleUiState
     * calls markReady on the state it acts on.
     */
    private void subscribeToState() {

        disposables.add(viewModel.getNativeAdStream()
                .subscribe(this::onNativeAdResult,
                        RewardChestsDialog::logNativeAdError
                ));

        // Show UI state
        disposables.add(viewModel.getUiStateStream()
                .filter(RewardChestsDialog::isNotReady)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleUiState,
                        RewardChestsDialog::logUiStateError));
    }

    private static void logUiStateError(Throwable error) {
        Log.e(TAG, "getUiStateStream", error);
    }

    private static boolean isNotReady(RewardsViewModel.UiState uiState) {
        return !uiState.ready;
    }


    /**
     * The three flags are checked independently, so a state carrying several of them runs each
     * matching branch in this order.
     */
    private void handleUiState(RewardsViewModel.UiState uiState) {
        if (uiState.showRewards) {
            uiState.markReady();
            RewardSettings.setLastChestOpenTime(getContext(), System.currentTimeMillis());
            resetAndDismiss();
        }
        // Show Rewarded ad
        if (uiState.showError) {
            uiState.markReady();
            showRewardedAd();
        }
        // Close the reward animation
        if (uiState.showChests) {
            uiState.markReady();
            getChildFragmentManager().popBackStack("RewardAnimationFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * The ViewModel is put back into its loading state before the dialog closes, and dismiss is
     * skipped when the fragment is embedded instead of shown as a dialog.
     */
    private void resetAndDismiss() {
        viewModel.showLoadingState();
        if (getShowsDialog()) dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(hasItems && !resultShown){
            if(openedCount > 0 && openedCount < 2){
                resultShown =true;
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.cancelAnimations();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribing in onStart and clearing in onStop means UI states are handled only while the
        // dialog is started.
        subscribeToState();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (disposables != null) {
            // clear() disposes the current subscriptions but leaves the container reusable, so the
            // next onStart can add new ones.
            disposables.clear();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // requestFeature has to be called before the window gets content, so the window is set up
        // here, before the inflated view is attached.
        if (getShowsDialog() && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_daily_reward_multiple_chests_no_bg, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reached after a rewarded ad closes with a reward earned; the flag is reset first, so
        // each earned reward reveals one chest.
        if (rewardEarned) {
            rewardEarned = false;
            revealSelectedChest();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        chestsList = view.findViewById(R.id.chests);
        adContainer = view.findViewById(R.id.adView);
        closeButton = view.findViewById(R.id.close);
        // Counters are reset every time the view is created, so a recreated view starts with no
        // chests opened.
        openedCount = 0;
        pickedCount = 0;
        itemCount = 0;
        // For example, two real rewards give itemCount 2 and are padded with two EMPTY items to
        // four shuffled chests, while one reward gets three fillers; an empty list is not padded
        // and leads to the all-claimed state with an empty grid.
        List<RewardItem> items = getAvailableRewards();
        hasItems = !items.isEmpty();
        itemCount = items.size();
        if (hasItems) {
            // Pad with filler items up to 4 chests
            while (items.size() < 4) {
                items.add(RewardItem.EMPTY);
            }
            Collections.shuffle(items);
        }
        if(hasItems) {
            eventsHelper.sendDailyRewardMultipleChests();
        }else{
            resultShown =true;
            showAllClaimedState();
            eventsHelper.sendDailyRewardChestsAlreadyClaimed();
        }
        adapter = new RewardChestsAdapter(requireContext(), this, items);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(requireContext(), 2);
        chestsList.setAdapter(adapter);
        chestsList.setLayoutManager(layoutManager);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        ThemeSettings.setDailyRewardsSeen(getContext(), true);
    }

    private void onCloseClicked(View v) {
        if(hasItems && !resultShown){
            if(openedCount > 0){
            }
        }
        // Leaving asks for confirmation only after at least one chest was opened while real
        // rewards remain, for example itemCount 2 and pickedCount 1.
        if (openedCount > 0 &&  hasPicksLeft()) {
            showWarnLeave();
        } else {
            resetAndDismiss();
        }
    }

    /**
     * Returns false when itemCount is 0, so with nothing available the screen always closes
     * directly.
     */
    private boolean hasPicksLeft() {
        return pickedCount < itemCount;
    }

    private void clearRewardState() {
        viewModel.resetState();
    }

    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        String adId = getString(R.string.admob_rewarded_chests);
        // The load is asynchronous, and its result arrives in loadCallback.
        RewardedAd.load(getContext(), adId, adRequest, loadCallback);
    }

    /**
     * Only AdMob unified native results are displayed, and only while the fragment is attached to
     * a context.
     */
    private void onNativeAdResult(NativeAdResult nativeAd) {
        if (nativeAd != null && !nativeAd.isEmpty()) {
            if (isAdded() && getContext() != null) {
                if (nativeAd.isAdmobUnified()) {
                    showNativeAdView(((NativeAdResultAdmobUnified) nativeAd).nativeAd);
                }
            }
        }
    }

    private void showNativeAdView(@NonNull final NativeAd nativeAd) {
        AdmobNativePresenter adPresenter = new AdmobNativePresenter(getContext());

        final View adView = adPresenter.createView(nativeAd, R.layout.admob_native_dailyreward);
        // Any earlier native ad view is removed, so a new result replaces it.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        adContainer.setVisibility(View.VISIBLE);
    }

    private static void logNativeAdError(Throwable error) {
        Log.e(TAG, "dailyRewardNativeAd", error);
    }

    /**
     * Returns nothing when the gift is unavailable. Otherwise it walks the ViewModel's items in
     * order, skips any item that is disabled or both unlocked and owned (&& binds tighter than
     * ||), and stops after two. For example, [owned+unlocked, disabled, C, D, E] gives [C, D].
     */
    private List<RewardItem> getAvailableRewards() {
        List<RewardItem> filtered = new ArrayList<>(2);
        if (!RewardSettings.isGiftAvailable(getContext())) {
            return filtered;
        }
        List<RewardItem> available = viewModel.getItems();
        for (RewardItem item : available) {
            if ((item.unlocked)&&(item.owned)||item.disabled) {
            } else {
                filtered.add(item);
                if (filtered.size() == 2) {
                    break;
                }
            }

        }
        return filtered;
    }

    /**
     * Only records the reward, because the dialog is still covered by the ad; onResume does the
     * reveal.
     */
    private void onRewardEarned(com.google.android.gms.ads.rewarded.RewardItem rewardItem) {
        rewardEarned = true;
    }

    private void revealSelectedChest() {
        // Hands the position tapped before the ad to the adapter, which does the opening.
        adapter.setPendingPosition(selectedPosition);
    }

    /**
     * A tap only records the position and asks to watch a video, so nothing opens without a loaded
     * ad.
     */
    @Override
    public void onChestSelected(int position) {
        selectedPosition = position;
        showWatchVideoPrompt();
    }

    @Override
    public void onChestOpened() {
        // Only the first open of this view stores the timestamp.
        if (openedCount == 0) {
            // Save the time of the first opened chest
            RewardSettings.setLastChestOpenTime(getContext(), System.currentTimeMillis());
        }
        openedCount++;
    }

    @Override
    public void onRewardResult(int index, String value) {
       resultShown = true;
        onRewardChosen(index);
        // The comparison ignores case, so "Nothing" or "NOTHING" shows the losing text and any
        // other value is passed to the winning text.
        if(value.toLowerCase().equals("nothing")) {
            subtitleView.setText(getString(R.string.daily_reward_you_lose));
        }else{
            subtitleView.setText(getString(R.string.daily_reward_you_win, value));
        }
        subtitleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.daily_chests_dialog_subtitle_claimed));

    }

    private void onRewardChosen(int position) {
    }

    /**
     * Counts as both an opened and a picked chest, unlocks the item in the ViewModel, shows its
     * animation and logs a prize count of 1 for each pick.
     */
    @Override
    public void onRewardPicked(RewardItem rewardItem) {
        if (openedCount == 0) {
            // Save the time of the first opened chest
            RewardSettings.setLastChestOpenTime(getContext(), System.currentTimeMillis());
        }
        openedCount++;
        pickedCount++;
        viewModel.markRewardsPrompted();
        viewModel.unlockReward(rewardItem);
        showRewardAnimation(rewardItem);
        eventsHelper.sendDailyRewardChestsPrizeCount(1);
    }

    private void showAllClaimedState() {
        titleView.setText(getString(R.string.daily_multiple_chests_claimed_title));
        subtitleView.setText(getString(R.string.daily_multiple_chests_claimed_subtitle));
        subtitleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.daily_chests_dialog_subtitle_claimed));
    }

    private void showWarnLeave() {
        // Shown through the parent's fragment manager rather than the child manager, so the back
        // handler's child back-stack check does not see it.
        if (getFragmentManager() != null) {
            RewardChestsWarnLeave.newInstance().show(getFragmentManager(), "RewardChestsWarnLeave");
        }
    }

    private void showRewardedAd() {
        rewardedAd.show(getActivity(), this::onRewardEarned);
    }

    private void showWatchVideoPrompt() {
        // With no loaded ad the tap is ignored, though selectedPosition has already been updated.
        if (rewardedAd == null) {
            return;
        }
        RewardChestsAskWatchVideo.newInstance().show(getFragmentManager(), "RewardChestsAskWatch");
    }

    private void showRewardAnimation(RewardItem rewardItem) {
        // The preview image URL is built as the app's base URL + "images/" + the item's
        // preview_por.
        RewardAnimationFragment rewardAnimationFragment = RewardAnimationFragment.newInstance(AppSettings.getBaseUrl(getContext()) + "images/" + rewardItem.appAttrib.preview_por, false);
        // The back-stack name "RewardAnimationFragment" must match the inclusive popBackStack in
        // handleUiState, which is how the showChests state closes this overlay.
        getChildFragmentManager().beginTransaction()
                .add(R.id.daily_reward_overlay, rewardAnimationFragment, "RewardAnimationFragment")
                .addToBackStack("RewardAnimationFragment")
                .commit();
    }

}
