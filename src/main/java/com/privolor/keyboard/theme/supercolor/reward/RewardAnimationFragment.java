/*
 * Plays the reward-opening sequence over the rewards screen and lets a tap finish it. Creating the
 * fragment marks the activity-scoped RewardsViewModel as loading. Setting up the view registers a
 * frame listener on the Lottie gift view, builds the card AnimatorSet and then starts a Picasso
 * load of the reward image, whose success or failure calls onImageLoaded. As frames advance, the listener
 * reveals and animates the card once past frame 158 and switches the gift to an endless tail loop
 * once past frame 240. When the card set ends, loading is cleared; only after that does a tap mark
 * chests opened and, by default, claim the selected reward.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.airbnb.lottie.LottieAnimationView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;

public class RewardAnimationFragment extends Fragment {
    /**
     * Argument keys read back by getRewardImageUrl and shouldOpenRewardOnFinish; newInstance is
     * the only place in this class that writes them.
     */
    private static final String ARG_REWARD_IMAGE_URL = "arg_reward_image_url";
    private static final String ARG_OPEN_REWARD_ON_FINISH = "arg_open_reward_on_finish";

    private ViewGroup card;
    private LottieAnimationView animationView;
    private ImageView image;
    private RewardsViewModel viewModel;
    private String imageUrl;
    /**
     * One-shot latches: the frame listener fires on every frame, and these make it call showCard
     * and playGiftLoop once each.
     */
    private boolean loopStarted;
    private boolean cardStarted;
    private AnimatorSet animatorSet;

    private final Callback pictureCallback = new Callback() {
        @Override
        public void onSuccess() {
            onImageLoaded();
        }

        @Override
        public void onError(Exception exception) {
            Log.e("RewardAnimationFragment", "picassoImageResult - onError");
            // The gift still plays, with the placeholder on the card, so the user can finish.
            onImageLoaded();
        }
    };

    private final ValueAnimator.AnimatorUpdateListener frameListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            int progress = animationView.getFrame();

            // Strict greater-than, so the card starts on the first reported frame after 158, which
            // can be later than 159 if frames are skipped.
            if (progress > 158 && !cardStarted) {
                cardStarted = true;
                showCard();
            }

            // from frame 240 on, the tail of the gift animation is looped
            if (progress > 240 && !loopStarted) {
                loopStarted = true;
                playGiftLoop();
            }
        }
    };

    /**
     * Clearing loading here is what unblocks onClickListener, so taps are ignored until the whole
     * card set, about 1170 ms, has finished.
     */
    private final AnimatorListenerAdapter animatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            viewModel.showLoading(false);
        }
    };

    private final View.OnClickListener onClickListener = view -> {
        if (viewModel.isLoading()) {
            return;
        }

        // Both branches mark chests opened; the claim is added only when the open-on-finish
        // argument allows it.
        if (shouldOpenRewardOnFinish()) {
            viewModel.markChestsOpened();
            viewModel.claimSelectedReward();
        } else {
            viewModel.markChestsOpened();
        }
    };

    private String getRewardImageUrl() {
        Bundle args = getArguments();
        // A missing Bundle or a missing key both fall back to an empty string, so imageUrl is
        // never null.
        return args != null ? args.getString(ARG_REWARD_IMAGE_URL, "") : "";
    }

    public static RewardAnimationFragment newInstance(String rewardImageUrl, boolean openRewardOnFinish) {
        Bundle args = new Bundle();
        args.putString(ARG_REWARD_IMAGE_URL, rewardImageUrl);
        args.putBoolean(ARG_OPEN_REWARD_ON_FINISH, openRewardOnFinish);

        RewardAnimationFragment fragment = new RewardAnimationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private boolean shouldOpenRewardOnFinish() {
        Bundle args = getArguments();
        // Defaults to true when the key is absent, but gives false when the fragment has no
        // arguments at all.
        return args != null && args.getBoolean(ARG_OPEN_REWARD_ON_FINISH, true);
    }

    /**
     * Timeline in ms from start: the card rises from -100 to -200 in 70, scales 0 to 1 over 890,
     * and spins a full turn on Y from 630 to 890 (duration 890 - 630 = 260). The drop back to
     * translation 0 is chained after the 70 ms rise and still waits its own 890 ms delay, so it
     * runs from 960 to 1170, where the set ends.
     */
    private void buildCardAnimation() {
        final long startAfterFrame = 630;
        final long totalDuration = 890;

        final ObjectAnimator translateAnim = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, -100f, -200f);
        translateAnim.setInterpolator(new AccelerateInterpolator());
        translateAnim.setStartDelay(0);
        translateAnim.setDuration(70);
        translateAnim.setRepeatMode(ValueAnimator.RESTART);
        translateAnim.setRepeatCount(0);

        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(card, View.SCALE_X, 0, 1);
        scaleXAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleXAnim.setStartDelay(0);
        scaleXAnim.setDuration(totalDuration);
        scaleXAnim.setRepeatMode(ValueAnimator.RESTART);
        scaleXAnim.setRepeatCount(0);

        final ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(card, View.SCALE_Y, 0, 1);
        scaleYAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleYAnim.setStartDelay(0);
        scaleYAnim.setDuration(totalDuration);
        scaleYAnim.setRepeatMode(ValueAnimator.RESTART);
        scaleYAnim.setRepeatCount(0);

        final ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(card, View.ROTATION_Y, 0, -360);
        rotateAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        rotateAnim.setStartDelay(startAfterFrame);
        rotateAnim.setDuration(totalDuration - startAfterFrame);
        rotateAnim.setRepeatMode(ValueAnimator.RESTART);
        rotateAnim.setRepeatCount(0);

        final ObjectAnimator translateAnim2 = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 0);
        translateAnim2.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnim2.setStartDelay(totalDuration);
        translateAnim2.setDuration(210);
        translateAnim2.setRepeatMode(ValueAnimator.RESTART);
        translateAnim2.setRepeatCount(0);

        animatorSet = new AnimatorSet();
        animatorSet.play(translateAnim)
                .with(scaleXAnim)
                .with(scaleYAnim)
                .with(rotateAnim)
                .before(translateAnim2);
        animatorSet.addListener(animatorEndListener);
    }

    private void playGiftLoop() {
        // A minimum frame of 240 with infinite RESTART repeats makes the gift replay only its tail
        // from frame 240 to the end, not the whole intro.
        animationView.setMinFrame(240);
        animationView.setMaxProgress(1f);
        animationView.setRepeatCount(ValueAnimator.INFINITE);
        animationView.setRepeatMode(ValueAnimator.RESTART);
    }

    private void showCard() {
        // Reached from the frame listener, so animatorSet must already exist; onViewCreated builds
        // it before the image request.
        card.setVisibility(View.VISIBLE);
        animatorSet.start();
    }

    private void onImageLoaded() {
        animationView.playAnimation();
    }

    private void setupGiftAnimation() {
        animationView.addAnimatorUpdateListener(frameListener);
        // A repeat count of 0 plays the gift once; playGiftLoop later switches it to looping.
        animationView.setRepeatCount(0);
        animationView.setRepeatMode(ValueAnimator.RESTART);
        animationView.setVisibility(View.VISIBLE);
    }

    public RewardAnimationFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reward_animation, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so it is the same instance RewardsFragment uses. State that
        // fragment sets before opening this one, such as the selected index, is visible here.
        viewModel = ViewModelProviders.of(getActivity()).get(RewardsViewModel.class);
        viewModel.showLoading(true);
        // Read here so the URL is ready before onViewCreated starts the image load.
        imageUrl = getRewardImageUrl();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (animationView != null) {
            animationView.removeAllUpdateListeners();
            animationView.removeAllAnimatorListeners();
            animationView.cancelAnimation();
        }
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        final ViewGroup layout = root.findViewById(R.id.reward_animation_parent);
        layout.setOnClickListener(onClickListener);

        card = root.findViewById(R.id.reward_animation_card);
        // Stays hidden until the frame listener passes frame 158 and calls showCard.
        card.setVisibility(View.GONE);

        image = root.findViewById(R.id.reward_animation_image);
        animationView = root.findViewById(R.id.reward_animation_gift);

        // Both must run before the image request, so the frame listener and animatorSet exist by
        // the time showCard can be reached.
        setupGiftAnimation();
        buildCardAnimation();

        final Picasso picassoInstance = Picasso.get();
        // The callback starts the gift on success and, with the placeholder, on error too.
        picassoInstance.load(imageUrl)
                .placeholder(R.drawable.image_loading_placeholder)
                .into(image, pictureCallback);
    }
}
