/*
 * Adds a Cancel button to the loading dialog once the base layout is built. Pressing it dismisses
 * the dialog, then calls the listener with this dialog and BUTTON_NEGATIVE.
 */
package ru.pelraro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.LoadingDialog;

/**
 * A loading dialog with a Cancel button that closes it and tells the listener.
 */
public class ProgressDialogWidget extends LoadingDialog {
    private final DialogInterface.OnClickListener cancelListener;

    public ProgressDialogWidget(Context context, String title, DialogInterface.OnClickListener cancelListener) {
        super(context);
        this.cancelListener = cancelListener;
        setText(title);
        // Back presses and outside taps don't close it, so the Cancel button is how the user
        // leaves it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come after super.onCreate: the button goes into the first child of the content
        // view, which has to exist by then.
        Button cancel = new Button(getContext());
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> {
            dismiss();
            cancelListener.onClick(this, BUTTON_NEGATIVE);
        });
        ((ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0)).addView(cancel);
    }
}
