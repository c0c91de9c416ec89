/*
 * Builds the dialog that promotes installing the keyboard. It uses a custom layout that either
 * loops a preview video given in the arguments or shows a placeholder image. The body text is
 * indented, analytics are logged both when the dialog is built and when its button is clicked, and
 * the click dismisses the dialog before opening the store listing. If building fails, the default
 * DialogFragment dialog is returned instead.
 */
package com.privolor.keyboard.theme.supercolor.customization;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.privolor.keyboard.theme.CurtainVideoView;
import com.privolor.keyboard.theme.supercolor.Main;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.settings.ThemeSettings;

public class InstallWaveDialogFragment extends DialogFragment {

    private FirebaseAnalytics analytics;
    private String splitTestVariant;

    /**
     * Applies LeadingMarginSpan.Standard over the whole text, which indents the first line of each
     * paragraph by leftMargin and the remaining lines by indent. With the call (indent, 0) and
     * indent 24 px, only first lines are shifted 24 px.
     */
    private SpannableString indentText(String target, int leftMargin, int indent) {
        SpannableString string = new SpannableString(target);
        string.setSpan(new LeadingMarginSpan.Standard(leftMargin, indent), 0, target.length(), 0);
        return string;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onCreate runs before onCreateDialog, which logs an event right away.
        analytics = FirebaseAnalytics.getInstance(getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View layout = inflater.inflate(R.layout.install_wave_dialog_anim3, null);

            boolean hasVideoPreview = false;
            final Bundle arguments = getArguments();
            Uri videoUri = null;

            // Without arguments, or without a video URI, the placeholder image is shown instead.
            if (arguments != null) {
                videoUri = arguments.getParcelable("arg_movie_uri");
                hasVideoPreview = arguments.getBoolean("arg_has_video_preview", false);
            }

            CurtainVideoView videoPlayer = layout.findViewById(R.id.curtainVideoView);
            videoPlayer.setVisibility(View.VISIBLE);
            if (hasVideoPreview && videoUri != null) {
                videoPlayer.setSizeRatio(0.7294118f);
                videoPlayer.setLoop(true);
                videoPlayer.play(videoUri, 0, 0);
            } else {
                videoPlayer.setVisibility(View.GONE);
                ImageView imgPreview = layout.findViewById(R.id.imgPreview);
                imgPreview.setImageResource(R.drawable.image_loading_placeholder);
                imgPreview.setVisibility(View.VISIBLE);
            }

            int indent = (int) getResources().getDimension(R.dimen.install_wave_text_indent);

            TextView textView = layout.findViewById(R.id.textView1);
            // Replaces the layout's text with an indented copy of itself.
            textView.setText(indentText(textView.getText().toString(), indent, 0));
            Bundle bundle = new Bundle();
            bundle.putString("option", "final");
            analytics.logEvent("install_wave_dialog", bundle);

            View getItNowButton = layout.findViewById(R.id.btnGetItNow);
            getItNowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records the click, logs it, and dismisses the dialog before opening the
                    // store listing.
                    ThemeSettings.setClickGetKeyboard(getContext());
                    Bundle bundle = new Bundle();
                    bundle.putString("option", "final");
                    bundle.putString("split_test_variant", splitTestVariant);
                    analytics.logEvent("install_wave_ok", bundle);
                    dismiss();
                    Main.openWaveKeyboardInStore(getContext());
                }
            });
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            // Called after create so the window exists; the transparent background leaves only the
            // custom layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            return dialog;
        } catch (Exception e) {
            // Any failure while building is logged, and the plain default dialog below is returned
            // in its place.
            Log.e("InstallWaveDialog", "onCreateDialog", e);
        }
        return super.onCreateDialog(savedInstanceState);
    }
}
