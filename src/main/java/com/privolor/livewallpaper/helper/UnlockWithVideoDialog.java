/*
 * Shows an unlock prompt as a dialog fragment and reports the user's choice as a
 * SimpleDialog.Result on a PublishSubject. newInstance stores the message id in the arguments and
 * hands the consumer straight to the instance; onResume subscribes that consumer and onPause
 * disposes it. A cancel or close tap emits BUTTON_NEGATIVE and dismisses. An unlock tap emits
 * BUTTON_POSITIVE, shows the loading view and keeps the dialog open by blocking outside taps and,
 * through the unlocked flag, the back key.
 */
package com.privolor.livewallpaper.helper;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class UnlockWithVideoDialog extends DialogFragment {

    private static void onResultError(@NonNull Throwable e) {
        Log.e("UnlockWithVideoDialog", "Result", e);
    }

    public static UnlockWithVideoDialog newInstance(
            @StringRes int messageId,
            @NonNull Consumer resultConsumer
    ) {
        Bundle bundle = new Bundle();
        bundle.putInt("arg_message_id", messageId);
        UnlockWithVideoDialog dialog = new UnlockWithVideoDialog();
        dialog.setArguments(bundle);
        // The consumer lives on the instance, not in the arguments, so an instance built through
        // the no-argument constructor has none and onResume subscribes nothing.
        dialog.resultConsumer = resultConsumer;
        return dialog;
    }

    private Consumer resultConsumer;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final PublishSubject resultSubject = PublishSubject.create();

    /**
     * Set once the unlock starts, and read by the dialog's onBackPressed to ignore the back key
     * from then on.
     */
    private boolean unlocked;
    private ViewGroup loadingParent;

    private View.OnClickListener clickListener = this::onCancelClick;

    public UnlockWithVideoDialog() {
    }

    private int getMessageId() {
        Bundle bundle = getArguments();
        if (bundle == null) { return -1; }
        return bundle.getInt("arg_message_id", -1);
    }

    private String getShortName() {
        Bundle bundle = getArguments();
        // newInstance never stores "arg_shortname", so for dialogs built by it this returns the
        // default.
        if (bundle == null) { return "";}
        return bundle.getString("arg_shortname", "");
    }

    private void bindViews(View view) {
        TextView txtMessage = view.findViewById(R.id.txtMessage);
        TextView btnUnlock = view.findViewById(R.id.btnPositive);
        TextView btnCancel = view.findViewById(R.id.btnNegative);
        ImageView btnClose = view.findViewById(R.id.btnClose);
        loadingParent = view.findViewById(R.id.unlock_video_loading_parent);

        hideLoading();

        String shortname = getShortName();
        int messageId = getMessageId();
        String detailMessage = String.format(getString(R.string.detail_unlock_message), shortname);

        // Any positive message id wins; with 0, or the -1 returned when arguments are missing, the
        // detail text formatted with the short name is shown, so newInstance(0, consumer) displays
        // the detail text.
        String message = messageId > 0 ? getString(messageId) : detailMessage;
        txtMessage.setText(message);

        if (btnUnlock != null) { btnUnlock.setOnClickListener(v -> onUnlockClick(btnUnlock, v)); }
        if (btnCancel != null) { btnCancel.setOnClickListener(clickListener); }
        if (btnClose != null) { btnClose.setOnClickListener(clickListener); }
    }

    private void hideLoading() {
        if (loadingParent == null) { return; }
        loadingParent.setVisibility(View.GONE);
    }

    private void onCancelClick(View target) {
        resultSubject.onNext(SimpleDialog.Result.BUTTON_NEGATIVE);
        resultSubject.onComplete();
        if (getShowsDialog()) { dismiss(); }
    }

    private void onUnlockClick(TextView mainButton, View target) {
        // Disabling the button keeps a second tap from running this again.
        mainButton.setEnabled(false);

        unlocked = true;
        // Together with the unlocked flag, this keeps an outside tap or the back key from closing
        // the dialog while loading.
        getDialog().setCanceledOnTouchOutside(false);

        showLoading();
        resultSubject.onNext(SimpleDialog.Result.BUTTON_POSITIVE);
        // Unlike cancel, this does not dismiss, so the dialog stays up with the loading view
        // showing.
        resultSubject.onComplete();
    }

    private void showLoading() {
        if (loadingParent == null) { return; }
        loadingParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // requestFeature has to be called before the dialog's content is set, which is why the
        // window is styled here during view creation.
        View view = inflater.inflate(R.layout.dialog_unlock_with_video, container);
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);
        }
        return view;
    }

    @Override
    public void onPause() {
        // Disposing before super.onPause stops delivery as pausing begins; the subject itself is
        // kept, so a later onResume can subscribe again.
        disposables.clear();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resultConsumer != null) {
            Disposable resultDisposable = resultSubject.subscribe(
                    resultConsumer,
                    e -> onResultError((Throwable) e)
            );
            disposables.add(resultDisposable);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A Dialog subclass is needed to intercept the back key, which setCanceledOnTouchOutside
        // does not cover.
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back is ignored once the unlock has been started
                if (!unlocked) {
                    super.onBackPressed();
                }
            }
        };
    }

}
