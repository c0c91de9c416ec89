package com.privolor.keyboard.theme.supercolor.lottie;

/**
 * Callbacks of the home buttons drawn as Lottie animations: a tap plays the button's click
 * animation, the start callback runs when it begins and the finish callback, which does the
 * button's action, when it ends.
 */
public class LottieButtonHelper {

    public interface OnClickAnimationStartListener {
        void onClickAnimationStart();
    }

    public interface OnClickAnimationFinishListener {
        void onClickAnimationFinish();
    }
}
