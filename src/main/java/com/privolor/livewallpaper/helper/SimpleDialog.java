/*
 * Shows a dialog fragment whose layout comes from the "arg_layout_id" argument, and reports which
 * button was tapped as a Result on a PublishSubject. Views with the ids btnYes, btnNo and btnClose
 * are wired in onViewCreated, and the last two share the negative handler. The result consumer is
 * subscribed in onResume and dropped in onPause, so it is attached only while the fragment is
 * resumed. Each click emits one result, completes the subject and dismisses the dialog when it is
 * shown as one.
 */
package com.privolor.livewallpaper.helper;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

public class SimpleDialog extends DialogFragment {

    private static void onResultError(@NonNull Throwable e) {
        Log.e("SimpleDialog", "Result", e);
    }

    public enum Result {
        BUTTON_POSITIVE,
        BUTTON_NEGATIVE
    }

    private CompositeDisposable disposables;
    private Consumer resultConsumer;
    /**
     * A PublishSubject does not replay values, so a result emitted while no consumer is subscribed
     * never reaches it; once it has completed, later subscribers receive only the completion.
     */
    private PublishSubject resultSubject = PublishSubject.create();

    /**
     * Shared by the close and negative buttons, so both report BUTTON_NEGATIVE.
     */
    private View.OnClickListener clickListener = this::onNegativeClick;

    public SimpleDialog() {
        disposables = new CompositeDisposable();
    }

    private void onNegativeClick(View target) {
        resultSubject.onNext(Result.BUTTON_NEGATIVE);
        resultSubject.onComplete();
        if (getShowsDialog()) { dismiss(); }
    }

    private void onPositiveClick(View target) {
        resultSubject.onNext(Result.BUTTON_POSITIVE);
        resultSubject.onComplete();
        if (getShowsDialog()) { dismiss(); }
    }

    @LayoutRes
    private int getLayoutId() {
        Bundle bundle = getArguments();
        if (bundle == null) { return -1; }
        return bundle.getInt("arg_layout_id", -1);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull final LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        // Only a fragment shown as a dialog has a window to style: the title is removed and the
        // window background made transparent so only the inflated layout is visible.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(true);
        }

        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear disposes the current subscription but leaves the CompositeDisposable usable, so
        // the next onResume can add a new one.
        disposables.clear();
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
        View btnClose = view.findViewById(R.id.btnClose);
        View btnPositive = view.findViewById(R.id.btnYes);
        View btnNegative = view.findViewById(R.id.btnNo);
        if (btnClose != null) { btnClose.setOnClickListener(clickListener); }
        if (btnNegative != null) { btnNegative.setOnClickListener(clickListener); }
        if (btnPositive != null) { btnPositive.setOnClickListener(this::onPositiveClick); }
    }

}
