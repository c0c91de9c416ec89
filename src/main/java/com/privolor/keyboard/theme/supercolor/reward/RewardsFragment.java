/*
 * Shows the reward grid from the activity-scoped RewardsViewModel with a countdown to the next
 * claim, and routes item taps to a claim, the reward animation or the locked dialog. When the
 * Split02Chests test is on, the grid keeps only the first item and already opened items, the
 * countdown follows the gift timer in RewardSettings, and a gift menu item and a timer tap open
 * the gift dialog. onViewCreated binds views, builds the adapter and computes nextClaimTimeMillis.
 * onResume starts a one-second ticker that redraws the timer and subscribes to the view model's UI
 * state stream; onPause disposes both. computeNextClaimTime writes nextClaimTimeMillis and
 * allClaimed, and updateTimerView reads them.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.AppSettings;
import com.privolor.keyboard.theme.supercolor.splittest.Split02Chests;
import com.privolor.keyboard.theme.utils.Utility;
import com.privolor.livewallpaper.reward.RewardSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class RewardsFragment extends Fragment {
    private RewardsViewModel viewModel;
    private View timerBackground;
    private TextView claimNextText;
    private View claimUntilNextView;
    private View timerIcon;
    private View claimButton;
    private CompositeDisposable disposables = new CompositeDisposable();
    private Disposable timerDisposable;
    /**
     * Epoch milliseconds at which the next claim unlocks, compared against
     * System.currentTimeMillis; 0 until first computed, which onResume treats as unset.
     */
    private long nextClaimTimeMillis;
    private RewardsAdapter adapter;
    private GridLayoutManager layoutManager;
    private final RewardsAdapter.OnItemClickListener onItemClickListener = this::onRewardItemClick;
    private MenuItem giftMenuItem;
    private boolean chestsEnabled;
    /**
     * Set by computeNextClaimTime when no item yields a next time, and cleared by each recompute
     * first; while set, updateTimerView hides the whole timer block.
     */
    private boolean allClaimed;
    /**
     * Time of the last accepted item tap, used for the two-second debounce.
     */
    private long lastClickTimeMillis;

    /**
     * The tick value is ignored; each tick redraws the countdown from the current clock.
     */
    private void onTimerTick(Long number) {
        updateTimerView();
    }

    private static void logTimerError(Throwable error) {
        Log.e("RewardsFragment", "refreshTimerText", error);
    }

    private void openGiftDialogIfAvailable() {
        if (RewardSettings.isGiftAvailable(getContext())) {
            Utility.showGiftDialog(getFragmentManager());
        }
    }

    /**
     * Acts only when there are arguments, the chests test is on and extra_reward_action is true;
     * even then the dialog opens only if a gift is available.
     */
    private void openGiftFromArguments() {
        Bundle args = getArguments();
        if (args == null) {
            return;
        }

        if (!Split02Chests.get().enabled) {
            return;
        }

        boolean shouldOpenGift = args.getBoolean("extra_reward_action", false);
        if (shouldOpenGift) {
            openGiftDialogIfAvailable();
        }
    }

    private void refreshAdapter() {
        // Uses loadItems, whereas createAdapter and the selection check use getItems; both paths
        // apply the same visibility filter.
        List<RewardItem> items = filterVisibleItems(viewModel.loadItems());

        adapter.setItems(items);
        adapter.notifyItemRangeChanged(0, items.size());
    }

    private void refreshIfSelectionChanged() {
        final List<RewardItem> oldItems = adapter.getItems();
        // An empty adapter list means nothing has been shown yet, so there is no selection to
        // compare.
        if (oldItems == null || oldItems.size() == 0) {
            return;
        }

        // Index of the first selected item in the list the adapter shows, or -1 if none is
        // selected.
        int oldSelectedIndex = -1;
        for (int i = 0; i < oldItems.size(); i++) {
            RewardItem item = oldItems.get(i);
            if (item.selected) {
                oldSelectedIndex = i;
                break;
            }
        }

        // Same search over the view model's current list. For example, old index 1 and new index
        // 3, or a selection appearing where there was none (-1), triggers a full reload.
        final List<RewardItem> newItems = viewModel.getItems();
        int newSelectedIndex = -1;
        for (int i = 0; i < newItems.size(); i++) {
            RewardItem item = newItems.get(i);
            if (item.selected) {
                newSelectedIndex = i;
                break;
            }

        }

        if (oldSelectedIndex != newSelectedIndex) {
            refreshAdapter();
        }
    }

    private void updateGiftIcon() {
        // The menu item exists only after onCreateOptionsMenu, which runs only when chests mode
        // turned the options menu on.
        if (giftMenuItem == null) {
            return;
        }

        boolean available = RewardSettings.isGiftAvailable(getContext());
        giftMenuItem.setIcon(available ? R.drawable.icon_daily_reward_available : R.drawable.ic_dailyrewardtheme);
    }

    private void updateTimerView() {
        // Nothing is left to count down, so stop ticking and hide every timer control.
        if (allClaimed) {
            stopCountdown();
            timerBackground.setVisibility(View.GONE);
            claimNextText.setVisibility(View.GONE);
            claimUntilNextView.setVisibility(View.GONE);
            timerIcon.setVisibility(View.GONE);
            claimButton.setVisibility(View.GONE);
            return;
        }

        timerBackground.setVisibility(View.VISIBLE);

        final long nowMillis = System.currentTimeMillis();
        // The difference is in milliseconds, which is what Period(long) takes.
        long remainingMillis = (nextClaimTimeMillis - nowMillis);

        // The claim time has passed: stop ticking and reload the grid so newly unlocked items
        // show. Chests mode shows the claim button instead of the ready text.
        if (remainingMillis <= 0) {
            stopCountdown();
            refreshAdapter();
            claimNextText.setVisibility(View.VISIBLE);
            claimNextText.setText(R.string.reward_claim_ready);
            claimUntilNextView.setVisibility(View.GONE);
            timerIcon.setVisibility(View.GONE);
            if (Split02Chests.get().enabled) {
                claimNextText.setVisibility(View.GONE);
                claimButton.setVisibility(View.VISIBLE);
            } else {
                claimButton.setVisibility(View.GONE);
            }

        } else {
            // A Period built from a duration fills only hours, minutes, seconds and millis, so
            // days roll into hours. For example, 3,725,000 ms is 1 h 2 min 5 s and prints as
            // 01:02:05, and 30 hours prints as 30:00:00.
            final Period period = new Period(remainingMillis);
            final PeriodFormatter periodFormatter = new PeriodFormatterBuilder().printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendHours()
                    .appendSuffix(":")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendMinutes()
                    .appendSuffix(":")
                    .printZeroAlways()
                    .minimumPrintedDigits(2)
                    .appendSeconds()
                    .toFormatter();
            final String time = periodFormatter.print(period);

            claimNextText.setText(time);
            claimNextText.setVisibility(View.VISIBLE);
            claimUntilNextView.setVisibility(View.VISIBLE);
            timerIcon.setVisibility(View.VISIBLE);
            claimButton.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes from the view model before ticking, since the items may have changed.
     */
    private void restartTimer() {
        computeNextClaimTime();
        startCountdown();
    }

    private void computeNextClaimTime() {
        // Each recompute starts over, so a pending time found later shows the timer again.
        allClaimed = false;
        // In chests mode the timer area also opens the gift dialog.
        if (chestsEnabled) {
            timerBackground.setOnClickListener(this::onTimerBackgroundClick);
        }
        // In chests mode the items only bound the loop: each pass either takes the gift time from
        // RewardSettings or skips when the gift timer is disabled, and skipping every item falls
        // through to allClaimed.
        for (RewardItem candidate : viewModel.getItems()) {
            if (chestsEnabled) {
                if (RewardSettings.isGiftTimerDisabled(getContext())) {
                    continue;
                }
                nextClaimTimeMillis = RewardSettings.getNextGiftTimeMillis(getContext());
                return;
            }

            // Otherwise the first item that is not both unlocked and claimed sets the time; for
            // example, claimed, claimed, locked-until-T gives T. An empty list also ends in
            // allClaimed.
            if (candidate.unlocked && candidate.claimed) {
                continue;
            }
            nextClaimTimeMillis = candidate.unlockTime;
            return;
        }

        allClaimed = true;
    }

    private void openRewardAnimation(RewardItem rewardItem) {
        // The URL is the configured base URL plus images/ and the item's preview_por; passing true
        // asks the animation to claim the reward when it is tapped at the end.
        final String rewardImageUrl = AppSettings.getBaseUrl(getContext()) + "images/" + rewardItem.appAttrib.preview_por;
        final RewardAnimationFragment fragment = RewardAnimationFragment.newInstance(rewardImageUrl, true);

        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager
                .beginTransaction()
                .add(R.id.activity_simple_overlay, fragment, "RewardAnimationFragment")
                .addToBackStack("RewardAnimationFragment")
                .commit();
    }

    private void startCountdown() {
        // Keeps a single live ticker; a ticker disposed in onPause is replaced here.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            return;
        }

        // ticks every second until disposed
        timerDisposable = Observable.timer(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.computation())
                .repeat()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onTimerTick, RewardsFragment::logTimerError);
    }

    private RewardsAdapter createAdapter() {
        List<RewardItem> items = filterVisibleItems(viewModel.getItems());

        final RewardsAdapter adapter = new RewardsAdapter(items);
        adapter.setOnItemClickListener(onItemClickListener);
        return adapter;
    }

    private void stopCountdown() {
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
        }
    }

    private List<RewardItem> filterVisibleItems(List<RewardItem> source) {
        // Works on a copy, so removals never touch the list passed in.
        final List<RewardItem> filtered = new ArrayList<>(source);
        if (!Split02Chests.get().enabled) {
            return filtered;
        }
        int index = 0;
        final Iterator<RewardItem> iterator = filtered.iterator();
        while (iterator.hasNext()) {
            final RewardItem item = iterator.next();
            // In chests mode the first item always stays and later ones stay only if opened; for
            // example, A (unopened), B (opened), C (unopened) becomes A, B.
            if (index > 0 && !item.opened) {
                iterator.remove();
            }
            index++;
        }
        return filtered;
    }

    private void scrollToFirstClaimable() {
        final List<RewardItem> current = adapter.getItems();
        if (current == null || current.isEmpty()) {
            return;
        }
        for (int i = 0; i < current.size(); i++) {
            final RewardItem item = current.get(i);
            // Scrolls to the first item that is unlocked but not yet claimed; if there is none,
            // the position is left unchanged.
            if (item.unlocked && !item.claimed) {
                layoutManager.scrollToPositionWithOffset(i, 10);
                return;
            }
        }
    }

    private void onRewardItemClick(View view, int position, RewardItem item) {
        final long now = System.currentTimeMillis();
        final long minClickIntervalMillis = TimeUnit.SECONDS.toMillis(2);
        // Taps within two seconds of the last accepted tap are dropped without updating the
        // timestamp; for example, a tap accepted at 1000 ms blocks taps until 3000 ms.
        if (now - lastClickTimeMillis < minClickIntervalMillis) {
            Log.d("RewardsFragment", "User is clicking too fast. Skipping.");
            return;
        }

        lastClickTimeMillis = now;

        // Claimed or opened items go straight to publishClaim, unlocked ones store the selection
        // and play the animation, and locked ones show RewardLockedDialog.
        if (item.claimed || item.opened) {
            viewModel.publishClaim(item);
        } else if (item.unlocked) {
            // The selection is stored before opening, so the animation fragment, which shares this
            // view model, sees it.
            viewModel.setSelectedIndex(position);
            openRewardAnimation(item);
        } else {
            new RewardLockedDialog()
                    .show(getChildFragmentManager(), "RewardLockedDialog");
        }
    }

    /**
     * Lets through only states whose ready flag is false.
     */
    private static boolean isNotReady(RewardsViewModel.UiState state) {
        return !state.ready;
    }

    private void onUiStateChanged(RewardsViewModel.UiState state) {
        // Of those, only states with showLoading set cause work: markReady is called first, then
        // the grid, timer and gift icon are refreshed.
        if (!state.showLoading) {
            return;
        }
        state.markReady();
        refreshAdapter();
        restartTimer();
        updateGiftIcon();
    }

    private static void logUiStateError(Throwable error) {
        Log.e("RewardsFragment", "uiStateStream", error);
    }

    private void onTimerBackgroundClick(View view) {
        openGiftDialogIfAvailable();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // chestsEnabled is already set here, because onCreate runs before this callback.
        if (chestsEnabled) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
        chestsEnabled = Split02Chests.get().enabled;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so the rewards menu replaces any items already in the menu.
        menu.clear();

        inflater.inflate(R.menu.menu_rewards, menu);
        giftMenuItem = menu.findItem(R.id.menu_rewards_gift);

        updateGiftIcon();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rewards, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != R.id.menu_rewards_gift) {
            return super.onOptionsItemSelected(item);
        }

        Utility.showGiftDialog(getFragmentManager());

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the ticker and the UI state subscription while paused; onResume sets them up
        // again.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }

        if (disposables != null) {
            disposables.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Computes only when no time is set yet; onViewCreated has normally done it already.
        if (nextClaimTimeMillis <= 0) {
            computeNextClaimTime();
        }
        startCountdown();
        refreshIfSelectionChanged();
        scrollToFirstClaimable();
        updateGiftIcon();

        // A new UI state subscription is added on every resume and held in disposables.
        disposables.add(viewModel.getUiStateStream()
                .filter(RewardsFragment::isNotReady)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onUiStateChanged, RewardsFragment::logUiStateError));
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        // Views are bound before computeNextClaimTime, which may attach a click listener to
        // timerBackground, and before updateTimerView draws them.
        timerBackground = root.findViewById(R.id.rewards_timer_bg);
        claimNextText = root.findViewById(R.id.rewards_timer_claim_next);
        claimUntilNextView = root.findViewById(R.id.rewards_timer_claim_until_next);
        timerIcon = root.findViewById(R.id.rewards_timer_icon);
        claimButton = root.findViewById(R.id.rewards_timer_btn_claim);

        final RecyclerView itemsView = root.findViewById(R.id.rewards_list);
        itemsView.setHasFixedSize(true);
        // Two columns; createAdapter reads viewModel, which onCreate has already set.
        layoutManager = new GridLayoutManager(getContext(), 2);
        adapter = createAdapter();
        itemsView.setLayoutManager(layoutManager);
        itemsView.setAdapter(adapter);

        computeNextClaimTime();
        updateTimerView();

        openGiftFromArguments();
    }
}
