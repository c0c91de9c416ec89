/*
 * Activity that shows a hint about the draw-over-other-apps permission, with an animated switch
 * image. onCreate fades the window in, inflates the layout, wires the views and logs a show event.
 * The close and next buttons both just finish the activity, and touches outside the window do not
 * dismiss it.
 */
package com.privolor.keyboard.theme.supercolor.callscreen;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.transition.Fade;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.play.core.splitcompat.SplitCompat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.utils.FirebaseHelper;

public class DrawOverAppsHintDialog extends FragmentActivity {


    private FirebaseAnalytics analytics;
    /**
     * Created lazily on first use, so the instance is fetched only once per activity.
     */
    private FirebaseAnalytics getAnalytics(Context context){
        if (analytics==null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }
        return analytics;
    }

    private void onCloseClicked(View v) {
        finish();
    }

    private void onNextClicked(View v) {
        finish();
    }

    /**
     * Logging failures are caught and written to logcat, so an analytics error does not stop the
     * hint from showing.
     */
    private void logActivationEvent(String eventName, String action){
        try {
            Bundle logEvent = new Bundle();
            logEvent.putString("action", action);
            getAnalytics(this).logEvent(eventName, logEvent);
        }catch (Exception e){
            Log.e("DrawOverAppsHintDialog", "sendFirebaseEvent", e);
        }
    }

    private void setupViews() {
        findViewById(R.id.caller_request_permission_close).setOnClickListener(v -> onCloseClicked(v));
        findViewById(R.id.caller_request_permission_next).setOnClickListener(v -> onNextClicked(v));

        ImageView imageView = findViewById(R.id.caller_request_permission_switch);
        // If the animation resource cannot be set or started, the error is logged and reported,
        // and the hint still shows without it.
        try {
            imageView.setBackgroundResource(R.drawable.animation_activate_switch);

            Drawable drawable = imageView.getBackground();
            // The background is started only when it is a frame animation; any other drawable is
            // left static.
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }catch (Exception e){
            Log.e("DrawOverAppsHintDialog", "setupViews", e);
            FirebaseHelper.logException(e);
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Lets the activity load code and resources from split APKs delivered by Play Feature
        // Delivery.
        SplitCompat.installActivity(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView below, or the window throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().setEnterTransition(new Fade(Fade.MODE_IN));

        setContentView(R.layout.caller_request_draw_permission_dialog);
        setFinishOnTouchOutside(false);

        setupViews();
        logActivationEvent("Caller_Activation_Draw_Over_Apps_Hint", "activation_hint_show");
    }
}
