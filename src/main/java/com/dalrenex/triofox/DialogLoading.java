/*
 * Built only through Builder, whose setters return the builder for chaining; each create call
 * makes a new dialog. Back presses and outside taps can't cancel it, so the code that shows it
 * must dismiss it.
 */
package com.dalrenex.triofox;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A blocking dialog with a spinner, an optional title and a message.
 */
public class DialogLoading extends Dialog {

    private DialogLoading(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        setCancelable(false);
        TextView titleView = findViewById(R.id.dialog_loading_title);
        // A null or empty title leaves the title view as the layout defines it; the message is set
        // as given, null included.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        ((TextView) findViewById(R.id.dialog_loading_message)).setText(message);
    }

    public static class Builder {
        private final Context mContext;
        private String mTitle;
        private String mMessage;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public DialogLoading create() {
            return new DialogLoading(mContext, mTitle, mMessage);
        }
    }
}
