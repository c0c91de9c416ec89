package com.privolor.keyboard.theme.supercolor.reward;

import com.privolor.livewallpaper.data.AppAttrib;

/**
 * One reward of the rewards grid and the daily chests: a live wallpaper and its state. Stored as
 * JSON by ThemeSettings.setRewardItems, so the field names are the stored keys.
 */
public class RewardItem
{
    /**
     * A chest with nothing in it; its appAttrib is AppAttrib.EMPTY, so appAttrib.isEmpty() is
     * true.
     */
    public static final RewardItem EMPTY = newBuilder()
            .setAppAttrib(AppAttrib.EMPTY)
            .build();

    public AppAttrib appAttrib;

    /**
     * Available to claim. ThemeSettings.refreshRewardItemStates sets it once unlockTime has passed.
     */
    public boolean unlocked;
    public boolean claimed;

    /**
     * Unlocked by watching a video; it keeps the item available whatever its time.
     */
    public boolean viewed;

    /**
     * Won from a daily chest.
     */
    public boolean opened;
    public boolean owned;
    public boolean disabled;

    /**
     * Recomputed from the applied live wallpaper each time RewardsViewModel.getItems is read.
     */
    public boolean selected;

    /**
     * Epoch milliseconds from which the item is available, 0 while not yet computed.
     */
    public long unlockTime;
    public long claimTime;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    private RewardItem(Builder builder)
    {
        appAttrib = builder.appAttrib;
        unlocked = builder.unlocked;
        viewed = builder.viewed;
        unlockTime = builder.unlockTime;
        claimTime = builder.claimTime;
    }

    /**
     * Values left unset keep Java defaults: null appAttrib, false flags and 0 times.
     */
    public static final class Builder
    {
        private AppAttrib appAttrib;
        private boolean unlocked;
        private boolean viewed;
        private long unlockTime;
        private long claimTime;

        private Builder()
        {
        }

        public Builder setAppAttrib(AppAttrib val)
        {
            appAttrib = val;
            return this;
        }

        public Builder setUnlocked(boolean val)
        {
            unlocked = val;
            return this;
        }

        public Builder setViewed(boolean val)
        {
            viewed = val;
            return this;
        }

        public Builder setUnlockTime(long val)
        {
            unlockTime = val;
            return this;
        }

        public Builder setClaimTime(long val)
        {
            claimTime = val;
            return this;
        }

        public RewardItem build()
        {
            return new RewardItem(this);
        }
    }
}
