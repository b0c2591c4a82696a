/*
 * Keeps a label resource, a text and a toast resource fixed at construction. On copy it puts the
 * text on the system clipboard as plain text under the label, resolved through the given activity,
 * then shows a short toast.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

/**
 * Copies a text to the clipboard under a label and tells the user it did.
 */
public class ClipboardHelper {
    private final int labelRes;
    private final String text;
    private final int toastRes;

    public ClipboardHelper(int labelRes, String text, int toastRes) {
        this.labelRes = labelRes;
        this.text = text;
        this.toastRes = toastRes;
    }

    public void copy(Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label is resolved only at copy time, so the same helper works with any activity that
        // has the resource.
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(labelRes), text));
        Toast.makeText(activity, toastRes, Toast.LENGTH_SHORT).show();
    }
}
