/*
 * Non-cancelable action list for a mailbox whose credentials need updating, offering sign in,
 * disconnect or cancel. The profile's login is stored in the arguments, shown in the title and
 * copied into the result intent, so whoever receives the choice knows which account it applies to.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.MailboxProfile;

public class UpdateCredentialsDialog extends ActionListDialog {

    public static UpdateCredentialsDialog newInstance(Context context, MailboxProfile profile) {
        UpdateCredentialsDialog dialog = new UpdateCredentialsDialog();
        dialog.setArguments(createArguments(context, profile));
        return dialog;
    }

    protected static Bundle createArguments(Context context, MailboxProfile profile) {
        Bundle args = new Bundle();
        // Every enum constant is offered, in declaration order.
        UpdateCredentialsActions[] actions = UpdateCredentialsActions.values();
        args.putSerializable("actions", actions);
        args.putString("title_string",
                context.getString(R.string.update_credentials_dialog_title, profile.getLogin()));
        // Stored with putSerializable but read with getString in onPrepareResult; this works
        // because the value is a String.
        args.putSerializable("login", profile.getLogin());
        return args;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Neither back press nor an outside tap can close it, so one of the three actions must be
        // picked.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    protected void onPrepareResult(Intent data, int itemId) {
        super.onPrepareResult(data, itemId);
        // Added after super has filled the intent, alongside the chosen item.
        data.putExtra("login", getArguments().getString("login"));
    }

    public enum UpdateCredentialsActions implements ActionListDialog.ActionItem {

        /**
         * Each action pairs a label resource with a tag resource.
         */
        SIGN_IN(R.string.sign_in, R.string.tag_sign_in),
        DISCONNECT(R.string.update_credentials_dialog_disconnect, R.string.tag_disconnect),
        CANCEL(R.string.cancel, R.string.tag_cancel);

        int resId;
        int tagResId;

        UpdateCredentialsActions(int resId, int tagResId) {
            this.resId = resId;
            this.tagResId = tagResId;
        }

        @Override
        public String toString(Context context) {
            return context.getResources().getString(resId);
        }

        @Override
        public String getTag(Context context) {
            return context.getResources().getString(tagResId);
        }

        @Override
        public int getId() {
            // The id is the ordinal: SIGN_IN is 0, DISCONNECT 1, CANCEL 2, so reordering the
            // constants changes the ids in results.
            return ordinal();
        }

        @Override
        public int getIconResId() {
            // Returns 0 for every action.
            return 0;
        }

    }

}
