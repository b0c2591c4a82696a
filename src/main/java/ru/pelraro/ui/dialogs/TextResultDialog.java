/*
 * Alert dialog with a title, a message and two buttons. OK calls startDeleteProgress, which by
 * default sends an OK result, and Cancel sends a cancel result. The title and message come from
 * resource ids when these are non-zero, otherwise from the plain strings stored by the String
 * factory. Subclasses can replace the OK action and, through shouldShowCancel, skip the button
 * styling.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public class TextResultDialog extends BaseDialogFragment {

    /**
     * The strings go under the plain keys. The resource keys stay absent and read as 0, so the
     * strings are used.
     */
    public static TextResultDialog newInstance(String title, String message) {
        TextResultDialog textResultDialog = new TextResultDialog();
        textResultDialog.setArguments(createArguments(title, message));
        return textResultDialog;
    }

    public static TextResultDialog newInstance(int titleRes, int messageTextRes) {
        TextResultDialog textResultDialog = new TextResultDialog();
        textResultDialog.setArguments(createResourceArguments(titleRes, messageTextRes));
        return textResultDialog;
    }

    /**
     * Passing 0 for okRes or cancelRes keeps the default label.
     */
    public static TextResultDialog newInstance(int titleRes, int messageTextRes, int okRes, int cancelRes) {
        TextResultDialog textResultDialog = new TextResultDialog();
        textResultDialog.setArguments(createArgumentsWithButtons(titleRes, messageTextRes, okRes, cancelRes));
        return textResultDialog;
    }

    protected static Bundle createArguments(String title, String message) {
        Bundle arguments = new Bundle();
        arguments.putString("extra_title", title);
        arguments.putString("extra_message", message);
        return arguments;
    }

    protected static Bundle createResourceArguments(int titleRes, int messageTextRes) {
        Bundle arguments = new Bundle();
        arguments.putInt("extra_title_res", titleRes);
        arguments.putInt("extra_message_res", messageTextRes);
        return arguments;
    }

    protected static Bundle createArgumentsWithButtons(int titleRes, int messageTextRes, int okRes, int cancelRes) {
        Bundle args = createResourceArguments(titleRes, messageTextRes);
        args.putInt("extra_ok_res", okRes);
        args.putInt("extra_cancel_res", cancelRes);
        return args;
    }

    protected String getTitle() {
        return resolveString("extra_title", "extra_title_res");
    }

    protected String getMessage() {
        return resolveString("extra_message", "extra_message_res");
    }

    private String resolveString(String stringKey, String resIdKey) {
        // For example, with newInstance("Title", "Text"), extra_title_res reads 0, so getTitle
        // returns "Title". A non-zero resource id wins even when a string is also present.
        int res = getArguments().getInt(resIdKey);
        String message;
        if (res != 0) {
            message = getString(res);
        } else {
            message = getArguments().getString(stringKey);
        }
        return message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(getActivity());
        builder.setTitle(getTitle());
        builder.setMessage(getMessage());
        int okRes = getArguments().getInt("extra_ok_res");
        // If the label is absent, as with the two-argument factories, or 0, the default OK label
        // is used.
        if (okRes == 0) {
            okRes = R.string.ok;
        }
        builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startDeleteProgress();
            }
        });
        int cancelRes = getArguments().getInt("extra_cancel_res");
        if (cancelRes == 0) {
            cancelRes = R.string.cancel;
        }
        builder.setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                sendCancelResult();
            }
        });
        // The style is applied only when shouldShowCancel returns true; the Cancel button is added
        // either way.
        if (shouldShowCancel()) {
            builder.applyButtonStyle();
        }
        return builder.create().getDialog();
    }

    /**
     * What OK does: sends the OK result; a confirmation that deletes starts its progress instead.
     */
    protected void startDeleteProgress() {
        sendOkResult();
    }

    /**
     * Only controls the applyButtonStyle call in onCreateDialog.
     */
    protected boolean shouldShowCancel() {
        return true;
    }
}
