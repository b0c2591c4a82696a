/*
 * Alert dialog with a title, a message and two buttons whose labels can be customised. Pressing a
 * button sends an OK or cancel result through the base class. The title and message come from
 * resource ids when these are non-zero; otherwise they fall back to plain strings under
 * "extra_title" and "extra_message".
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public class ResourceResultDialog extends BaseDialogFragment {

    /**
     * Passing 0 for okRes or cancelRes keeps the default OK or Cancel label.
     */
    public static ResourceResultDialog newInstance(int titleRes, int messageRes, int okRes, int cancelRes) {
        ResourceResultDialog dialog = new ResourceResultDialog();
        dialog.setArguments(createArgumentsWithButtons(titleRes, messageRes, okRes, cancelRes));
        return dialog;
    }

    protected static Bundle createArguments(int titleRes, int messageTextRes) {
        Bundle arguments = new Bundle();
        arguments.putInt("extra_title_res", titleRes);
        arguments.putInt("extra_message_res", messageTextRes);
        return arguments;
    }

    /**
     * Adds the button labels on top of the title and message ids from createArguments.
     */
    protected static Bundle createArgumentsWithButtons(int titleRes, int messageTextRes, int okRes, int cancelRes) {
        Bundle args = createArguments(titleRes, messageTextRes);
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
        // A missing key reads as 0, so the string key serves as the fallback. For example,
        // extra_title_res = 0 with extra_title = "Done" gives "Done"; with both absent the result
        // is null.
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
        // A label of 0, whether passed explicitly or absent, means no custom label, so the default
        // is used.
        if (okRes == 0) {
            okRes = R.string.ok;
        }
        builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Buttons only send results through BaseDialogFragment and do not dismiss
                // explicitly.
                sendOkResult();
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
        builder.applyButtonStyle();
        return builder.create().getDialog();
    }
}
