package com.privolor.keyboard.theme.supercolor;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.privolor.keyboard.theme.supercolor.reward.RewardItem;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;
import com.privolor.keyboard.theme.supercolor.wallpaper.WallpaperActivity;
import com.privolor.keyboard.theme.supercolor.wavenotifications.local.LocalNotificationsHelper;
import com.privolor.testing.AppRunner;
import com.privolor.testing.AppServerStarter;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** J15 rewards and J16 daily chests, for a user who has applied a wallpaper and set the keyboard. */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private Context app;

    @BeforeClass
    public static void startServer() throws Exception {
        AppServerStarter.start();
    }

    @Before
    public void application() {
        app = UserSteps.app();
    }

    /** The user's rewards kept from earlier, after the paired wallpaper: one unlocked by a video, the next locked. */
    private void earlierRewards() {
        earlierRewards("neoncity.png");
    }

    /** The same, with the picture that the unlocked reward names. */
    private void earlierRewards(String unlockedPicture) {
        UserSteps.returningUser();
        ThemeSettings.setClickApplyWallpaper(app);
        ThemeSettings.setClickSetKeyboard(app);
        ThemeSettings.setRewardItems(app, Arrays.asList(new Gson().fromJson(
                "[{appAttrib:{shortname:'neoncity',preview_por:'" + unlockedPicture + "'},viewed:true},"
                        + "{appAttrib:{shortname:'unityworld',preview_por:'unityworld.png'}}]", RewardItem[].class)));
    }

    private static View item(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A day after the launch the reminder alarm finds the daily gift waiting; its notification opens the rewards grid. */
    private static Activity rewardsFromTheReminder() {
        AppRunner.Screens home = UserSteps.launch();
        UserSteps.fireAlarm(LocalNotificationsHelper.class);
        AppRunner.Screens screens = UserSteps.tap(UserSteps.posted(3001), home.top());
        assertTrue(screens.runUntil(top -> top instanceof WallpaperActivity && top.findViewById(R.id.rewards_list) != null, 30_000));
        UserSteps.idle(1_500);
        return screens.top();
    }

    /** Taps the unlocked reward; once its card has turned, a tap claims it. */
    private void claimsTheUnlockedReward(Activity wallpapers) {
        item(wallpapers.findViewById(R.id.rewards_list), 1).performClick();
        assertTrue(AppRunner.runUntil(() -> wallpapers.findViewById(R.id.reward_animation_card) != null
                && wallpapers.findViewById(R.id.reward_animation_card).isShown(), 15_000));
        View animation = wallpapers.findViewById(R.id.reward_animation_parent);
        assertTrue(AppRunner.runUntil(() -> {
            animation.performClick();
            return ((RewardItem) ThemeSettings.getRewardItems(app).get(0)).claimed;
        }, 15_000));
    }

    @Test
    public void rewardNotificationOpensTheGridWhoseLockedItemSaysSoAndWhoseUnlockedItemIsClaimed() {
        earlierRewards();
        Activity wallpapers = rewardsFromTheReminder();
        // The paired wallpaper unlocks 20 minutes after the rewards started.
        TextView countdown = wallpapers.findViewById(R.id.rewards_timer_claim_next);
        assertTrue(countdown.getText().toString(), countdown.isShown() && countdown.getText().toString().matches("00:[12]\\d:\\d\\d"));

        RecyclerView grid = wallpapers.findViewById(R.id.rewards_list);
        item(grid, 2).performClick();
        UserSteps.idle(300);
        assertTrue(UserSteps.texts(wallpapers).contains(app.getString(R.string.reward_locked_title)));
        UserSteps.view(wallpapers, R.id.reward_locked_ok).performClick();

        UserSteps.idle(2_100); // taps less than 2 s apart are dropped
        claimsTheUnlockedReward(wallpapers);
    }

    @Test
    public void dailyRewardButtonOpensTheChestsAndLeavingAfterAFreeChestWarns() {
        earlierRewards();
        Activity main = UserSteps.launch().top();
        main.findViewById(R.id.main_btn_daily_reward).performClick();
        UserSteps.idle(500);
        assertTrue(UserSteps.texts(main).contains(app.getString(R.string.daily_chests_title)));

        RecyclerView chests = (RecyclerView) UserSteps.view(main, R.id.chests);
        item(chests, 0).performClick();
        // The first chest opens without a video and shows what it held.
        assertTrue(AppRunner.runUntil(() -> item(chests, 0).findViewById(R.id.prize).isShown(), 5_000));

        UserSteps.view(main, R.id.close).performClick();
        UserSteps.idle(300);
        assertTrue(UserSteps.texts(main).contains(app.getString(R.string.daily_chests_warn_leave_title)));
    }

    /** J15: a reward whose picture fails to load still opens and is claimed. */
    @Test
    public void aRewardWhosePictureFailsToLoadStillOpensAndIsClaimed() {
        // The server no longer has the unlocked reward's picture.
        earlierRewards("retired.png");
        Activity wallpapers = rewardsFromTheReminder();

        claimsTheUnlockedReward(wallpapers);
    }
}
