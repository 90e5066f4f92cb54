/*
 * Back presses and outside taps can't cancel it, so the caller dismisses it when the work ends;
 * the three setters write straight to the views found in the constructor.
 */
package com.dalrenex.triofox;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A blocking dialog with a message and a 0-100 progress bar.
 */
public class DialogProgress extends Dialog {

    private final TextView mMessage;
    private final ProgressBar mProgressBar;

    public DialogProgress(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_progress);
        setCancelable(false);
        mMessage = findViewById(R.id.dialog_progress_message);
        mProgressBar = findViewById(R.id.dialog_progress_bar);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setIndeterminate(boolean indeterminate) {
        mProgressBar.setIndeterminate(indeterminate);
    }

    /**
     * Has no visible effect while the bar is indeterminate.
     */
    public void setProgress(int progress) {
        mProgressBar.setProgress(progress);
    }
}
