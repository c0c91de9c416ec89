package com.privolor.keyboard.theme.supercolor;

import com.privolor.keyboard.theme.supercolor.lottie.LottieButtonHelper;

/**
 * Locks the home buttons while a button's click animation plays, so a second tap cannot start
 * another screen; Main enables them again when it resumes.
 */
public class MainButtonAnimationStartListener implements LottieButtonHelper.OnClickAnimationStartListener {

    private final Main main;

    public MainButtonAnimationStartListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClickAnimationStart() {
        main.disableMainButtons();
    }
}
