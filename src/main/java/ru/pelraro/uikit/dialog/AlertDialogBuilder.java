/*
 * Wraps the support AlertDialog so its positive and negative buttons can take the app's dialog
 * button colour. Builder forwards each setter to an AlertDialog.Builder and only records whether
 * applyButtonStyle was called. create builds the dialog and passes that flag to the private
 * constructor. The wrapper owns the dialog's show listener: it colours the buttons, then calls the
 * caller's listener if one was given.
 */
package ru.pelraro.uikit.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

import park.exchange.client.app.R;

/**
 * An app-styled alert dialog; Builder makes one.
 */
public class AlertDialogBuilder {
    private final AlertDialog dialog;
    /**
     * Fixed at creation; calling applyButtonStyle after create does not affect a dialog already
     * made.
     */
    private final boolean styledButtons;

    private AlertDialogBuilder(AlertDialog dialog, boolean styledButtons) {
        this.dialog = dialog;
        this.styledButtons = styledButtons;
        // Installs the colouring listener at once, so a dialog whose caller never sets a show
        // listener is still styled.
        setOnShowListener(null);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public Button getButton(int whichButton) {
        return dialog.getButton(whichButton);
    }

    /**
     * The listener runs after the buttons got the app's colours.
     */
    public void setOnShowListener(final DialogInterface.OnShowListener listener) {
        // Each call replaces the previous wrapper, so only the latest listener runs; passing null
        // keeps only the colouring.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                if (styledButtons) {
                    // Done in onShow, once the dialog has built its buttons; both get the same
                    // colour, resolved from the dialog's context each time it is shown.
                    int color = ContextCompat.getColor(dialog.getContext(), R.color.dialog_button);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
                }
                if (listener != null) {
                    listener.onShow(shown);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        /**
         * Every content setter goes straight to this builder and returns this for chaining.
         */
        private final AlertDialog.Builder builder;
        private boolean styledButtons;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Context getContext() {
            return builder.getContext();
        }

        public Builder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(int messageId) {
            builder.setMessage(messageId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setView(View view) {
            builder.setView(view);
            return this;
        }

        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
            builder.setAdapter(adapter, listener);
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setItems(items, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            builder.setCancelable(cancelable);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /**
         * The buttons show in the app's dialog button colour.
         */
        public Builder applyButtonStyle() {
            // Must be called before create, which reads the flag.
            styledButtons = true;
            return this;
        }

        public AlertDialogBuilder create() {
            // Each call builds a new AlertDialog from the same settings, with the style flag as it
            // stands at that moment.
            return new AlertDialogBuilder(builder.create(), styledButtons);
        }
    }
}
