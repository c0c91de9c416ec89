/*
 * A dialog with no title, built from the loading layout; show(String) sets the message before it
 * shows the dialog.
 */
package com.privolor.keyboard.theme.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * A spinner with a message, shown while content is fetched.
 */
public class LoadingDialog extends Dialog {

    private final TextView messageView;

    public LoadingDialog(Context context) {
        super(context);
        // This must come before setContentView, because requesting a window feature after content
        // has been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.loading_dialog_message);
    }

    public void show(String message) {
        messageView.setText(message);
        show();
    }
}
