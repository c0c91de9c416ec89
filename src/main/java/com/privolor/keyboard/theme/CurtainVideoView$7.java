package com.privolor.keyboard.theme;

import android.view.SurfaceView;

/**
 * Hides the video views 120 ms later and then reports that playback finished.
 */
class CurtainVideoView$7 implements Runnable {
    IOnFinish finishCallback;
    CurtainVideoView view;

    public void run() {
        CurtainVideoView.getPlayerHandler(view).postDelayed(new Runnable() {
            public void run() {
                SurfaceView surfaceView = CurtainVideoView$7.this.view.surfaceView;
                if (surfaceView != null) {
                    // 8 is View.GONE.
                    surfaceView.setVisibility(8);
                }
                if (CurtainVideoView.getTextureView(CurtainVideoView$7.this.view) != null) {
                    CurtainVideoView.getTextureView(CurtainVideoView$7.this.view).setVisibility(8);
                }
                if (CurtainVideoView$7.this.finishCallback != null) {
                    CurtainVideoView$7.this.finishCallback.callback();
                }
            }
        }, 120);
    }
}
