/*
 * Waits in a dialog for LibgdxModule and ResourcesModule to install on demand through Play Core's
 * SplitInstallManager, showing download progress and reporting a single Result. Once the view
 * exists, the current sessions are fetched. A session matching LibgdxModule that is still in
 * progress is reused; otherwise a new install of both modules is started and its id stored. State
 * updates are matched against that id. The first of success, failure, cancellation or dismissal
 * completes the result subject that callers get from getResultSingle.
 */
package com.privolor.keyboard.theme.supercolor.wallpaper;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.splitinstall.SplitInstallManager;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import com.google.android.play.core.splitinstall.SplitInstallRequest;
import com.google.android.play.core.splitinstall.SplitInstallSessionState;
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;
import com.privolor.keyboard.theme.supercolor.R;

import io.reactivex.Single;
import io.reactivex.subjects.SingleSubject;

import java.util.Collections;
import java.util.List;

public class WallpaperDialogWaitModuleInstall extends DialogFragment {

    /**
     * Outcome sent once through resultSubject. DISMISSED covers a dialog closed before the install
     * succeeded or failed.
     */
    enum Result {
        SUCCESS,
        ERROR,
        DISMISSED
    }

    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * A SingleSubject takes only one value and ignores later onSuccess calls, so whichever outcome
     * comes first wins.
     */
    private SingleSubject<Result> resultSubject = SingleSubject.create();
    private SplitInstallManager splitInstallManager;
    // -1 means no install session is known yet
    private int sessionId = -1;

    private final SplitInstallStateUpdatedListener stateListener = this::onInstallStateChanged;

    public WallpaperDialogWaitModuleInstall() { }

    /**
     * Every matching session still in progress overwrites sessionId, so with several matches the
     * last one in the list is kept; with none, sessionId stays -1. A session that already failed,
     * was canceled or installed sends no more updates, so it is not followed.
     */
    private void findLibgdxSessionId(List<SplitInstallSessionState> sessions) {
        for (SplitInstallSessionState session : sessions) {
            int status = session.status();
            if (session.moduleNames().contains("LibgdxModule") && status != SplitInstallSessionStatus.FAILED
                    && status != SplitInstallSessionStatus.CANCELED && status != SplitInstallSessionStatus.INSTALLED) {
                sessionId = session.sessionId();
            }
        }
    }

    private void onInstallStateChanged(SplitInstallSessionState state) {
        // Updates are dropped unless they match sessionId, which holds -1 until
        // findLibgdxSessionId or the startInstall success callback sets it.
        if (sessionId != state.sessionId()) {
            // Ignore state changes for other sessions
            return;
        }

        switch (state.status()) {
            case SplitInstallSessionStatus.DOWNLOADING:
                long totalBytes = state.totalBytesToDownload();
                long progress = state.bytesDownloaded();
                // The float cast keeps the ratio from truncating: 512 of 1024 bytes gives 0.5 and
                // then 50 percent, where long division would give 0.
                int progressPercent = (int) (((float) progress / totalBytes) * 100);
                progressBar.setProgress(progressPercent);
                progressText.setText(progressPercent + "%");
                break;
            case SplitInstallSessionStatus.INSTALLED:
                progressText.setText(R.string.wallpaper_module_installed);
                // Success completes the result but does not close the dialog here.
                showSuccessAndFinish();
                break;
            case SplitInstallSessionStatus.INSTALLING:
                progressText.setText(R.string.wallpaper_module_installing);
                break;
            case SplitInstallSessionStatus.FAILED:
            case SplitInstallSessionStatus.CANCELED:
                showErrorAndFinish();
                break;
        }
    }

    // Interaction
    private void onCloseClicked(View view) {
        dismiss();
    }

    public static WallpaperDialogWaitModuleInstall newInstance() {
        return new WallpaperDialogWaitModuleInstall();
    }

    /**
     * The error text is shown and the listener dropped, leaving the dialog open for the user to
     * close.
     */
    private void showErrorAndFinish() {
        resultSubject.onSuccess(Result.ERROR);
        showErrorText();
        unregisterStateListener();
    }

    private void showSuccessAndFinish() {
        resultSubject.onSuccess(Result.SUCCESS);
        unregisterStateListener();
    }

    private void requestModules(List<SplitInstallSessionState> existingSessionsList) {
        findLibgdxSessionId(existingSessionsList);
        // A new install is requested only when no LibgdxModule session in progress was found;
        // otherwise the found session's updates are followed.
        if (sessionId == -1) {
            SplitInstallRequest request = SplitInstallRequest
                .newBuilder()
                .addModule("LibgdxModule")
                .addModule("ResourcesModule")
                .build();
            splitInstallManager
                .startInstall(request)
                .addOnSuccessListener(this::setSessionId)
                .addOnFailureListener(this::onRequestFailed);
        }
    }

    private void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    private void onRequestFailed(Exception error) {
        showErrorAndFinish();
    }

    /**
     * A failed session lookup is treated as having no sessions, so a fresh install is started.
     */
    private void onInstalledModulesLoaded(Task task) {
        if (task.isSuccessful()) {
            requestModules((List<SplitInstallSessionState>) task.getResult());
        } else {
            requestModules(Collections.emptyList());
        }
    }

    private void loadInstalledModules() {
        splitInstallManager.getSessionStates().addOnCompleteListener(this::onInstalledModulesLoaded);
    }

    private void showErrorText() {
        String errorText = "Oops there was an error. Please try again later.";
        progressText.setText(errorText);
    }

    private void unregisterStateListener() {
        splitInstallManager.unregisterListener(stateListener);
    }

    /**
     * Callers subscribe here to receive the single Result.
     */
    public Single getResultSingle() {
        return resultSubject;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // When the guard passes, the dialog window gets no title bar and a fully transparent
        // background (color 0), and it ignores taps outside it.
        if (getShowsDialog()) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.dialog_wait_module_install, container, false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is removed on every dismissal, which may repeat a removal already done when
        // the install finished.
        unregisterStateListener();
        // DISMISSED is sent only when the guard on resultSubject passes, and the subject keeps
        // just its first value in any case.
        if (!resultSubject.hasValue()) {
            resultSubject.onSuccess(Result.DISMISSED);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        progressBar = view.findViewById(R.id.progressBar);

        progressText = view.findViewById(R.id.progressValueText);

        view.findViewById(R.id.btnClose).setOnClickListener(this::onCloseClicked);

        // The manager is created here, so every method that uses it needs onViewCreated to have
        // run first.
        splitInstallManager = SplitInstallManagerFactory.create(getContext());
        splitInstallManager.registerListener(stateListener);

        loadInstalledModules();
    }

}
