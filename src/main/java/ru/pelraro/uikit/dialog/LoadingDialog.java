/*
 * A dialog with a spinner and a text line in one row, above a horizontal bar that stays hidden
 * until a size is known. The text view and bar are made in the constructor, so setText, setMax and
 * setProgress work before show; onCreate only lays them out. create sets title and text without
 * showing, and show also shows it.
 */
package ru.pelraro.uikit.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinner with a line of text, and a bar of how far the work got once its size is known
 * (setMax).
 */
public class LoadingDialog extends Dialog {
    private final TextView textView;
    private final ProgressBar progressBar;

    public LoadingDialog(Context context) {
        super(context);
        textView = new TextView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Stays hidden until setMax or setIndeterminate(false) makes it visible.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        // 24 dp in pixels: at density 2.0 this is 48 px around the content and before the text.
        int padding = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(getContext()));
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(layout);
        column.addView(progressBar);
        setContentView(column);
    }

    public static LoadingDialog create(Context context, CharSequence title, CharSequence text) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setTitle(title);
        dialog.setText(text);
        return dialog;
    }

    /**
     * A dialog made as create makes it, shown at once.
     */
    public static LoadingDialog show(Context context, CharSequence title, CharSequence text) {
        LoadingDialog dialog = create(context, title, text);
        dialog.show();
        return dialog;
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public TextView getTextView() {
        return textView;
    }

    /**
     * Indeterminate: the spinner alone; else the bar too, which setProgress and setMax fill.
     */
    public void setIndeterminate(boolean indeterminate) {
        progressBar.setVisibility(indeterminate ? View.GONE : View.VISIBLE);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
        // Giving a size shows the bar even after setIndeterminate(true) hid it; setProgress alone
        // never shows it.
        progressBar.setVisibility(View.VISIBLE);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public CharSequence getText() {
        return textView.getText();
    }
}
