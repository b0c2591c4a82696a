/*
 * Asks the user to confirm marking mail from a sender as spam, showing the sender's display text,
 * and after the action opens a follow-up dialog. The follow-up is chosen by an access check: if
 * MARK_SPAM_CONFIRMATION is allowed, it is an operation-confirmation dialog set up from the
 * configuration; otherwise it is an address-book completion dialog. Either follow-up reports to
 * this dialog's target with the spam action code for the current entity.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.impl.EditOperationFactory;
import ru.pelraro.ui.fragments.OperationConfirmDialogFragment;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkSpamAddressbookDialog")
public class MarkSpamDialog extends RepeatableDialogBase {
    private static final Log LOG = Log.getLog(MarkSpamAddressBookCompleteDialog.class);

    public static MarkSpamDialog newInstance(String fromDisplay, EditorFactory editorFactory) {
        MarkSpamDialog dialog = new MarkSpamDialog();
        dialog.setArguments(createArguments(R.string.mapp_mark_spam_dialog_title, fromDisplay, editorFactory));
        return dialog;
    }

    protected static Bundle createArguments(int titleRes, String fromDisplay, EditorFactory editorFactory) {
        Bundle args = newBuilder()
                .setTitle(titleRes)
                .setEditorFactory(editorFactory)
                .build();
        // The message key holds plain text here, and getMessageText returns it as is, unlike
        // dialogs that put a format resource id under that key.
        args.putString("message", fromDisplay);
        return args;
    }


    @Override
    protected String getMessageText() {
        return getArguments().getString("message");
    }

    @Override
    protected void onAfterAction() {
        BaseDialogFragment completeDialog = createCompleteDialog();
        // The request code comes from EntityAction.SPAM for the current entity, so the target can
        // tell which kind of item was marked.
        completeDialog.setTarget(getTargetFragment(), EntityAction.SPAM.getCode(getEntity()));
        getFragmentManager().beginTransaction().add(completeDialog, "MarkSpamComplete").commitAllowingStateLoss();
    }

    private BaseDialogFragment createCompleteDialog() {
        // The access check also gets whether the editor factory reports newsletters.
        if (getDataManager().isAllowed(AccessRequest.MARK_SPAM_CONFIRMATION, new AccessRequest.NewslettersParam(getContext(), getEditorFactory().hasNewsletters()))) {
            Configuration config = ConfigProvider.from(getContext()).getConfiguration();
            // The confirmation dialog gets a spam operation built from the same editor factory,
            // plus the two mark-spam flags read from the configuration.
            return OperationConfirmDialogFragment.newInstance(new EditOperationFactory(getEditorFactory()).createSpamOperation(), config.isMarkSpamNewslettersOnly(), config.isMarkSpamRemoveByDefault());
        } else {
            return MarkSpamAddressBookCompleteDialog.newInstance(getEditorFactory());
        }
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }
}
