/*
 * Shows one WaveNotification, passed in the fragment arguments, as a cover image, a title, a
 * call-to-action and a close button. onCreateView binds the views first, then reads the argument,
 * then wires the image load and the clicks. That order matters because reading the argument
 * already touches the progress bar. Show, download-click and dismiss events are logged under the
 * "Notification_Dialog" screen, with the notification's details attached when one was loaded.
 * Dismiss is logged both from the close button and from the back key in the custom dialog.
 */
package com.privolor.keyboard.theme.supercolor.wavenotifications;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.privolor.keyboard.theme.supercolor.R;
import com.privolor.keyboard.theme.supercolor.helper.ThemeUtils;
import com.privolor.keyboard.theme.supercolor.wavenotifications.model.WaveNotification;
import com.privolor.keyboard.theme.utils.FirebaseHelper;

import java.io.Serializable;

public class WaveNotificationDialog extends DialogFragment {

    private WaveNotification notification;
    private View ctaView;
    private ImageView coverImage;
    private ProgressBar progressBar;
    private FirebaseAnalytics analytics;

    /**
     * The instance is fetched lazily on the first event and reused after that.
     */
    private FirebaseAnalytics getFirebaseAnalytics(Context context) {
        if (analytics == null)
            analytics = FirebaseAnalytics.getInstance(context);

        return analytics;
    }

    private void onDownloadClicked(View v) {
        sendFirebaseEvent("Notification_Dialog", "click_download");

        // The referrer carries the keyboard package name and the medium "notification". It is
        // percent-encoded so that it stays a single query value of the store details URI.
        Uri uri = Uri.parse("market://details?id=" + notification.packageName + "&referrer=utm_source%3D" + ThemeUtils.getKeyboardPackageName() + "%26utm_medium%3Dnotification");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The store opens in its own task and leaves no history entry behind.
        goToMarket.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        );
        // If no app can handle the URI, or the fragment is detached, the error is only logged and
        // the dialog stays open.
        try {
            getActivity().startActivity(goToMarket);
        } catch (Exception e) {
            Log.e("WaveNotificationDialog", "setViews - download click", e);
        }
    }

    private void onDismissClicked(View v) {
        sendFirebaseEvent("Notification_Dialog", "dismiss");
        // When the fragment is embedded rather than shown as a dialog, the close button only logs
        // the event.
        if (getShowsDialog()) {
            dismiss();
        }
    }

    private void sendFirebaseEvent(String screen, String eventName) {
        try {
            // Without a notification, the event is logged with no parameters.
            Bundle b = null;
            if (notification != null) {
                b = WaveNotificationsHelper.createEventBundle(eventName, notification);
            }
            // Any failure here, for instance when no activity is attached, is logged and reported
            // instead of thrown.
            getFirebaseAnalytics(getActivity()).logEvent(screen, b);
        } catch (Exception e) {
            Log.e("WaveNotificationDialog", "sendFirebaseEvent", e);
            FirebaseHelper.logException(e);
        }
    }

    void loadNotificationFromArguments() {
        // A missing or other-type argument leaves notification null; setupViews then loads no cover
        // and leaves the call to action without a handler.
        Serializable extra = getArguments().getSerializable("extra_notification_data");
        if (extra instanceof WaveNotification) {
            notification = (WaveNotification) extra;
        }
        // Raises the spinner above the cover so it is visible while the image loads.
        progressBar.bringToFront();
    }

    void setupViews(View view) {
        if (notification != null) {
            Picasso.get()
                    .load("https://files.example/api/sys-files/" + notification.coverFile)
                    .into(coverImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The cover starts out INVISIBLE in onCreateView and is revealed only
                            // here, once the image has loaded.
                            progressBar.setVisibility(View.GONE);
                            coverImage.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // On failure the spinner stays up and the cover stays hidden.
                            Log.e("WaveNotificationDialog", "setViews - onException", e);
                        }
                    });

            ctaView.setOnClickListener(this::onDownloadClicked);
        }
        // The close button is wired even when no notification was loaded.
        view.findViewById(R.id.offer_dialog_close).setOnClickListener(this::onDismissClicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout comes from the chosen variant, so every variant's layout must contain the ids
        // looked up below.
        View view = inflater.inflate(SplitOfferDialog.fetchVariant().layoutId, container, false);
        if (getShowsDialog()) {
            // requestFeature has to run before the dialog gets content. The transparent window
            // background lets the layout's own shape show.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        ctaView = view.findViewById(R.id.offer_dialog_cta);
        coverImage = view.findViewById(R.id.cover);
        coverImage.setVisibility(View.INVISIBLE);
        progressBar = view.findViewById(R.id.progress);

        loadNotificationFromArguments();
        setupViews(view);

        TextView title = view.findViewById(R.id.offer_dialog_title);
        if (notification != null) title.setText(notification.getTitle());

        // Logged on every view creation, including recreation after a configuration change.
        sendFirebaseEvent("Notification_Dialog", "show");
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key logs a dismiss and then falls through to the default cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                sendFirebaseEvent("Notification_Dialog", "dismiss");
                super.onBackPressed();
            }
        };
    }
}
