/*
 * Asks whether to open a reward now and reports the choice through an RxJava PublishSubject to a
 * consumer supplied in newInstance. The consumer is subscribed on each resume and the subscription
 * is held in disposables, which onPause acts on, so results reach it while the dialog is resumed.
 * Each button emits its Result and then completes the subject.
 */
package com.privolor.keyboard.theme.supercolor.reward;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class RewardAskOpenNowDialog extends DialogFragment {

    public enum Result {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE
    }

    /**
     * A PublishSubject does not replay past values and ignores new ones after onComplete, so only
     * the first button press is ever delivered.
     */
    private PublishSubject<Result> resultSubject = PublishSubject.create();

    private Consumer<Result> resultConsumer;

    private CompositeDisposable disposables = new CompositeDisposable();

    private static void logError(Throwable error) {
        Log.e("RewardAskOpenNow", "Result", error);
    }

    private void onNegativeClick(View btnClose) {
        resultSubject.onNext(Result.BUTTON_NEGATIVE);
        resultSubject.onComplete();

        if (getShowsDialog()) {
            dismiss();
        }
    }

    private void onPositiveClick(View btnOpenNow) {
        resultSubject.onNext(Result.BUTTON_POSITIVE);
        resultSubject.onComplete();

        if (getShowsDialog()) {
            dismiss();
        }
    }

    public static RewardAskOpenNowDialog newInstance(Consumer<Result> resultConsumer) {
        RewardAskOpenNowDialog fragment = new RewardAskOpenNowDialog();
        fragment.resultConsumer = resultConsumer;
        // Retaining the instance across configuration changes keeps resultConsumer, which is held
        // only in this field and not in the arguments.
        fragment.setRetainInstance(true);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // A tap outside cancels the dialog without emitting any Result.
            getDialog().setCanceledOnTouchOutside(true);
        }

        return inflater.inflate(R.layout.dialog_reward_ask_open_now, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // resultConsumer is null when the system recreated this dialog without newInstance, after
        // the process was killed; no one can take the result then, so the dialog closes instead of
        // subscribing, which RxJava rejects for a null onNext consumer.
        if (resultConsumer == null) {
            dismiss();
            return;
        }
        Disposable disposable = resultSubject.subscribe(resultConsumer,
                RewardAskOpenNowDialog::logError);
        disposables.add(disposable);
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        final View btnClose = root.findViewById(R.id.btnClose);
        final View btnOpenNow = root.findViewById(R.id.btnYes);

        btnClose.setOnClickListener(this::onNegativeClick);
        btnOpenNow.setOnClickListener(this::onPositiveClick);
    }
}
