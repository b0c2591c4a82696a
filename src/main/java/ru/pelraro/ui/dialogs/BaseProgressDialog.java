/*
 * Base for modal progress dialogs whose work runs as an access event on the hosting
 * BaseMailActivity. A subclass stores its title and message with createProgressArguments and
 * implements onStartProgress to post its event through runAccessEvent. onCreate makes the dialog
 * non-cancelable and starts the work, and onCreateDialog builds an indeterminate ProgressDialog
 * from the same arguments. The event's callback then closes the dialog, through dismissWithResult
 * when the target needs a result code.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.BaseMailActivity;

/**
 * A dialog that shows a progress message while its work runs, and answers with the work's result.
 * The work starts once, when the dialog is first created.
 */
public abstract class BaseProgressDialog extends BaseDialogFragment {

    /**
     * A title of 0 means no title, because onCreateDialog skips setTitle for 0; the message is a
     * string resource id.
     */
    protected static Bundle createProgressArguments(int title, int message) {
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        return args;
    }

    protected static Bundle createProgressArguments(int title, String message) {
        // The "message" id is stored as 0 here, but onCreateDialog uses "message_text" whenever it
        // is non-null, so that 0 is never resolved.
        Bundle args = createProgressArguments(title, 0);
        args.putString("message_text", message);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
        // A restored fragment has a non-null state, and its work was already posted when it was
        // first created, so calling onStartProgress again would send the request a second time.
        if (savedInstanceState == null) {
            onStartProgress();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        int title = getArguments().getInt("title");
        if (title != 0) {
            dialog.setTitle(title);
        }
        String text = getArguments().getString("message_text");
        // Literal text wins over the resource id, so the String overload of
        // createProgressArguments shows its text as given.
        dialog.setMessage(text != null ? text : getString(getArguments().getInt("message")));
        dialog.setIndeterminate(true);
        return dialog;
    }

    protected abstract void onStartProgress();

    /**
     * Runs the work's access event on the activity.
     */
    protected void runAccessEvent(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }

    /**
     * The result goes to the target first, then the dialog closes with state loss allowed, so this
     * also works when the callback arrives after the activity saved its state.
     */
    protected void dismissWithResult(int resultCode) {
        sendResult(resultCode);
        dismissAllowingStateLoss();
    }
}
