/*
 * Confirmation dialog for ending sessions, with the title and message set through the
 * RepeatableDialogBase builder. The login travels in the arguments under "EXTRA_PROFILE". On
 * confirm, it is handed back to the target fragment's onActivityResult with RESULT_OK, the target
 * request code and the same key.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.ui.dialogs.RepeatableDialogBase;

public class TerminateSessionsDialog extends RepeatableDialogBase {

    public static TerminateSessionsDialog newInstance(String login) {
        TerminateSessionsDialog fragment = new TerminateSessionsDialog();
        Bundle args = newBuilder()
                .setTitle(R.string.terminate_sessions)
                .setMessage(R.string.terminate_sessions_message).build();
        args.putString("EXTRA_PROFILE", login);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onConfirm() {
        // Without a target fragment, confirming does nothing, so callers must set a target before
        // showing the dialog.
        if (getTargetFragment() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PROFILE", getArguments().getString("EXTRA_PROFILE"));
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    @Override
    public boolean shouldShowCheckbox() {
        // Hides the base dialog's checkbox for this dialog.
        return false;
    }
}
