/*
 * Holds the state of the rewards screen: the list of reward items, which screen and panels to
 * show, and the ad loaders used while claiming. The list is rebuilt from ThemeSettings by
 * loadItems, with the paired wallpaper always inserted at index 0 and the rest persisted back
 * after each claim. UI state lives in a BehaviorSubject, and most state changes derive a new
 * UiState from its current value and emit it, so observers of getUiStateStream always see a full
 * snapshot. A claim runs finalizeClaim, which marks the item, writes the list back and reloads it,
 * and then publishes the claimed item on claimSubject.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.ads.AdmobNativeLoader;
import com.privolor.keyboard.theme.supercolor.ads.AdmobRewardedLoader;
import com.privolor.keyboard.theme.supercolor.ads.NativeAdResult;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.livewallpaper.data.AppAttrib;
import com.privolor.livewallpaper.data.LiveWallpaper;
import com.privolor.livewallpaper.reward.RewardSettings;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class RewardsViewModel extends AndroidViewModel
{
    /**
     * Snapshot of what the rewards screen should show. Every field is final except ready, so a new
     * instance is built for each change.
     */
    public static class UiState
    {
        public enum Screen
        {
            PAIRED_WALLPAPER, REWARDS
        }

        /**
         * The only mutable field. markReady changes it in place, so it has to be called before the
         * state is emitted to the subject.
         */
        public boolean ready;
        public final Screen screen;
        public final boolean showChests;
        public final boolean showLoading;
        public final boolean showRewards;
        public final boolean showError;


        /**
         * A fresh builder leaves every flag false and screen null, so a state built from it shows
         * no panels.
         */
        public static Builder newBuilder()
        {
            return new  Builder();
        }
        public static UiState pairedWallpaperState()
        {
            return newBuilder()
                    .setScreen(Screen.PAIRED_WALLPAPER)
                    .build();
        }
        public static UiState rewardsState()
        {
            return newBuilder()
                    .setScreen(Screen.REWARDS)
                    .build();
        }

        public void markReady()
        {
            this.ready = true;
        }

        /**
         * Copies all six fields, so a caller only sets the ones that change before calling build.
         */
        public static Builder builderFrom(UiState state) {
            return new Builder()
                    .setReady(state.ready)
                    .setScreen(state.screen)
                    .setShowChests(state.showChests)
                    .setShowLoading(state.showLoading)
                    .setShowRewards(state.showRewards)
                    .setShowError(state.showError)
                    ;
        }

        private UiState(Builder builder)
        {
            ready = builder.getReady();
            screen = builder.getScreen();
            showChests = builder.getShowChests();
            showLoading = builder.getShowLoading();
            showRewards = builder.getShowRewards();
            showError = builder.getShowError();
        }

        public static final class Builder
        {
            private boolean ready;
            private Screen screen;
            private boolean showChests;
            private boolean showLoading;
            private boolean showRewards;
            private boolean showError;

            private Builder()
            {
            }

            public UiState build()
            {
                return new UiState(this);
            }

            public Builder setReady(boolean ready)
            {
                this.ready = ready;
                return this;
            }

            public Builder setScreen(Screen screen)
            {
                this.screen = screen;
                return this;
            }

            public Builder setShowChests(boolean val)
            {
                showChests = val;
                return this;
            }

            public Builder setShowLoading(boolean val)
            {
                showLoading = val;
                return this;
            }

            public Builder setShowRewards(boolean val)
            {
                showRewards = val;
                return this;
            }

            public Builder setShowError(boolean val)
            {
                showError = val;
                return this;
            }

            private boolean getReady()
            {
                return ready;
            }

            private Screen getScreen()
            {
                return screen;
            }

            private boolean getShowChests()
            {
                return showChests;
            }

            private boolean getShowLoading()
            {
                return showLoading;
            }

            private boolean getShowRewards()
            {
                return showRewards;
            }

            private boolean getShowError()
            {
                return showError;
            }
        }
    }

    /**
     * Holds the current reward list with the paired wallpaper at index 0. Both selectedIndex and
     * finalizeClaim(int) index into this list.
     */
    private MutableLiveData itemsLiveData;
    private MutableLiveData loadingLiveData;
    private AdmobNativeLoader nativeLoader;
    private AdmobRewardedLoader rewardedLoader;

    /**
     * -1 means no reward is selected, and claimSelectedReward then does nothing.
     */
    private int selectedIndex = -1;

    /**
     * Replays the latest UiState to each new subscriber. Its current value is the base for the
     * states built in confirmLeave, requestRewardedAd, showLoadingState and markChestsOpened.
     */
    private BehaviorSubject uiStateSubject;
    private PublishSubject claimSubject;

    /**
     * initStartTime has to run before loadItems, because loadItems reads the start time to compute
     * the paired item's unlock time.
     */
    public RewardsViewModel(@NonNull Application application)
    {
        super(application);
        initStartTime();
        itemsLiveData = new MutableLiveData();
        loadingLiveData = new MutableLiveData();
        // The screen is chosen once here. refreshUiState can later move it from PAIRED_WALLPAPER
        // to REWARDS, but not back.
        UiState state = (isRewardsAvailable()) ? UiState.rewardsState() : UiState.pairedWallpaperState();
        state.markReady();
        uiStateSubject = BehaviorSubject.createDefault(state);
        claimSubject = PublishSubject.create();
        loadItems();
    }

    /**
     * Only moves the screen forward. A REWARDS state is left as it is, and the new REWARDS state
     * is emitted without being marked ready.
     */
    public void refreshUiState()
    {
        UiState state = (UiState) uiStateSubject.getValue();
        if (state == null || state.screen.equals(UiState.Screen.PAIRED_WALLPAPER))
        {
            if (isRewardsAvailable()) uiStateSubject.onNext(UiState.rewardsState());
        }
    }

    /**
     * Emits the state the constructor starts with, already marked ready, so flags left over from
     * an earlier screen are not acted on again.
     */
    public void resetState()
    {
        UiState state = (isRewardsAvailable()) ? UiState.rewardsState() : UiState.pairedWallpaperState();
        state.markReady();
        uiStateSubject.onNext(state);
    }

    public Observable<UiState> getUiStateStream()
    {
        return uiStateSubject;
    }
    
    /**
     * Keeps the current screen and emits a state where only showRewards is true, with ready
     * cleared.
     */
    public void confirmLeave()
    {
        UiState state = UiState.builderFrom((UiState) uiStateSubject.getValue())
                .setReady(false)
                .setShowLoading(false)
                .setShowRewards(true)
                .setShowChests(false)
                .setShowError(false)
                .build();
        uiStateSubject.onNext(state);
    }
    
    /**
     * Keeps the current screen and emits a state where only showError is true, with ready cleared.
     */
    public void requestRewardedAd()
    {
        UiState state = UiState.builderFrom((UiState) uiStateSubject.getValue())
                .setReady(false)
                .setShowLoading(false)
                .setShowRewards(false)
                .setShowChests(false)
                .setShowError(true)
                .build();        uiStateSubject.onNext(state);
    }

    /**
     * Keeps the current screen and emits a state where only showLoading is true, with ready
     * cleared.
     */
    public void showLoadingState()
    {
        UiState state = UiState.builderFrom((UiState) uiStateSubject.getValue())
                .setReady(false)
                .setShowLoading(true)
                .setShowRewards(false)
                .setShowChests(false)
                .setShowError(false)
                .build();
        uiStateSubject.onNext(state);
    }

    void showLoading(boolean val)
    {
        // postValue lets this be called off the main thread. The value is only applied later on
        // the main thread, so an immediate isLoading call may still see the old value.
        loadingLiveData.postValue(val);
    }

    /**
     * Treats a missing LiveData or an unset value as not loading.
     */
    boolean isLoading()
    {
        LiveData liveData = loadingLiveData;
        if (liveData == null) return false;

        Boolean val = (Boolean) liveData.getValue();
        if (val == null) return false;
        return val;
    }

    void setSelectedIndex(int index)
    {
        selectedIndex = index;
    }

    /**
     * The item is read before finalizeClaim because finalizeClaim reloads the list. Resetting the
     * index afterwards means a repeated call does nothing until a new selection is made.
     */
    public void claimSelectedReward()
    {
        if (selectedIndex < 0) return;

        RewardItem rewardItem = getItems().get(selectedIndex);
        finalizeClaim(selectedIndex);
        publishClaim(rewardItem);
        selectedIndex = -1;
    }

    void publishClaim(RewardItem item)
    {
        claimSubject.onNext(item);
    }

    /**
     * Rebuilds the whole list from stored settings each time, so any change must be persisted
     * before this runs or it is lost. It is also called from finalizeClaim.
     */
    public List loadItems()
    {
        Application application = getApplication();
        AppAttrib pairedWallpaper = ThemeSettings.getPairedLW(application);
        List list = ThemeSettings.getRewardItems(application);
        list = ThemeSettings.refreshRewardItemStates(application, list);
        // the paired wallpaper always comes first, available 20 minutes after the start time
        long initialUnlockTime = RewardSettings.getStartTime(application) + TimeUnit.MINUTES.toMillis(20);
        RewardItem paired = RewardItem.newBuilder()
                .setAppAttrib(pairedWallpaper)
                .setUnlocked(true)
                .setViewed(true)
                .setUnlockTime(initialUnlockTime)
                .setClaimTime(initialUnlockTime)
                .build();
        // Inserting at index 0 shifts every stored item up by one. saveRemainingItems removes it
        // again before saving.
        list.add(0, paired);

        updateSelectedState(list);

        // setValue must run on the main thread, and so must every caller of loadItems and
        // finalizeClaim.
        itemsLiveData.setValue(list);
        return list;
    }

    /**
     * Returns null if the list was never set. Otherwise it recomputes each item's selected flag on
     * every call, so the result reflects the currently applied wallpaper.
     */
    public List<RewardItem> getItems()
    {
        List list = (List) itemsLiveData.getValue();
        if (list == null) return list;
        return updateSelectedState(list);
    }

    /**
     * With Java precedence this reads as (isClickApplyWallpaper and hasPairedLwResources) or
     * isRewardsScreenEnabled, so the rewards screen enabled flag alone is enough.
     */
    public boolean isRewardsAvailable()
    {
        Application application = getApplication();
        return ThemeSettings.isClickApplyWallpaper(application) && ThemeSettings.hasPairedLwResources(application) || ThemeSettings.isRewardsScreenEnabled(application);
    }

    /**
     * Mutates the items in place and returns the same list. A throwaway LiveWallpaper carrying
     * only the item's shortname is used to ask whether that wallpaper is selected.
     */
    private List updateSelectedState(List list)
    {
        Application application = getApplication();
        LiveWallpaper lw;
        for(Object item : list)
        {
            lw = new LiveWallpaper();
            lw.shortName = ((RewardItem)item).appAttrib.shortname;
            ((RewardItem)item).selected = lw.isSelected(application);
        }

        return list;
    }

    /**
     * -1 marks an unset start time, so the first construction stores the current time and later
     * ones keep it.
     */
    private void initStartTime()
    {
        if (-1L == RewardSettings.getStartTime(getApplication()))
        {
            RewardSettings.setStartTime(getApplication(), System.currentTimeMillis());
        }
    }

    void finalizeClaim(int index)
    {
        RewardItem item = getItems().get(index);
        finalizeClaim(item);
    }

    /**
     * The order matters. The item is updated, then swapped into the live list, then the list is
     * persisted, and only then reloaded, so the reload reads the claimed state back from settings.
     */
    void finalizeClaim(RewardItem item)
    {
        item.claimed = true;
        item.claimTime = System.currentTimeMillis();
        RewardSettings.setLastClaimTime(getApplication(), item.claimTime);

        replaceItem(item);
        saveRemainingItems();

        loadItems();
    }

    /**
     * Stamps unlock and viewed first, then goes through the normal claim path, which sets
     * claimTime to its own fresh time.
     */
    public void unlockReward(RewardItem item)
    {
        item.unlocked = true;
        item.viewed = true;
        item.unlockTime = System.currentTimeMillis();
        finalizeClaim(item);
    }

    /**
     * Swaps in the item whose shortname matches ri's, skipping items with an empty appAttrib. Only
     * the first match is replaced, and nothing happens if none matches.
     */
    private void replaceItem(RewardItem ri)
    {
        // An empty item has no shortname to match on, so it is never written back.
        if (ri.appAttrib.isEmpty()) return;

        List list = (List) itemsLiveData.getValue();
        if (list == null) return;

        Iterator<RewardItem> iter = list.iterator();

        int index = -1;
        while (iter.hasNext())
        {
            RewardItem item = iter.next();
            if (!item.appAttrib.isEmpty())
            {
                if (!item.appAttrib.shortname.equals(ri.appAttrib.shortname)) continue;
                index = list.indexOf(item);
                break;
            }
        }

        // Writing the list back to the LiveData notifies observers of the changed entry.
        if (index >= 0 && index < list.size())
        {
            list.set(index, ri);
            itemsLiveData.setValue(list);
        }
    }

    /**
     * An empty list is not saved. A list holding only the paired item saves an empty sublist,
     * which checkAllClaimed then treats as fully claimed.
     */
    private void saveRemainingItems()
    {
        List list = (List) itemsLiveData.getValue();
        if (list == null) return;
        if (list.size() <= 0) return;

        // skip the paired wallpaper at index 0
        list = list.subList(1, list.size());

        ThemeSettings.setRewardItems(getApplication(), list);
        checkAllClaimed(list);
    }

    /**
     * Returns at the first item that is neither unlocked nor claimed. For example, [claimed,
     * unlocked] marks all claimed, [claimed, neither] does not, and an empty list marks all
     * claimed.
     */
    private void checkAllClaimed(List<RewardItem> list)
    {
        for (RewardItem item : list)
        {
            if (!item.unlocked && !item.claimed) return;
        }
        RewardSettings.markAllClaimed(getApplication());
    }

    /**
     * Created lazily and loaded as soon as it is created, so the first getNativeAdStream call
     * starts an ad request.
     */
    private AdmobNativeLoader getNativeLoader()
    {
        if (nativeLoader == null)
        {
            nativeLoader = new AdmobNativeLoader(getApplication(), getStringRes(R.string.admob_native_claim_reward), "admob_native_claim_reward", 1, null, new ArrayList());
            nativeLoader.load();
        }
        return nativeLoader;
    }

    /**
     * Dropping the loader makes the next getNativeAdStream create and load a new one.
     */
    public void resetNativeLoader()
    {
        nativeLoader = null;
    }

    public Observable<NativeAdResult> getNativeAdStream()
    {
        return getNativeLoader().getResults();
    }

    private String getStringRes(int resId)
    {
        return getApplication().getString(resId);
    }

    /**
     * Created lazily but not loaded here; loading is left to the caller.
     */
    public AdmobRewardedLoader getRewardedLoader()
    {
        if (rewardedLoader == null)
        {
            rewardedLoader = new AdmobRewardedLoader(getApplication(), getStringRes(R.string.ads_rewarded_admob_unlock_vfx));
        }
        return rewardedLoader;
    }

    /**
     * Uses a fresh builder rather than builderFrom, so only the screen survives. ready,
     * showLoading, showRewards and showError all go back to false, and showChests becomes true.
     */
    void markChestsOpened()
    {
        UiState existing = (UiState) uiStateSubject.getValue();
        UiState state = UiState.newBuilder()
                .setScreen(existing.screen)
                .setShowChests(true)
                .build();
        uiStateSubject.onNext(state);
    }


    public void markRewardsPrompted()
    {
        ThemeSettings.enableRewardsScreen(getApplication());
    }
}
