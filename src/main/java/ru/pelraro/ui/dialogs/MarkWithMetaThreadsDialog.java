/*
 * Asks the user to confirm a mark operation on a message with meta-threads, then opens a
 * completion dialog built from the editor factory and the stored MarkOperation. The message id and
 * the operation are kept in the arguments under extra_message and extra_operation, so they survive
 * recreation. The completion dialog reports to this dialog's target with the
 * MARK_WITH_META_THREADS request code.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;

import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

public class MarkWithMetaThreadsDialog extends RepeatableDialogBase {

    public static MarkWithMetaThreadsDialog newInstance(@NonNull String messageId, @NonNull EditorFactory editorFactory, MarkOperation operation) {
        MarkWithMetaThreadsDialog dialog = new MarkWithMetaThreadsDialog();

        dialog.setArguments(createArguments(messageId, editorFactory, operation));

        return dialog;
    }

    private static Bundle createArguments(String messageId, EditorFactory editorFactory, MarkOperation operation) {
        Bundle args = newBuilder()
                .setTitle(R.string.mapp_mark_dialog_title)
                .setEditorFactory(editorFactory)
                .build();

        args.putString("extra_message", messageId);
        // The operation is stored as a Serializable, and getOperation casts it back to
        // MarkOperation.
        args.putSerializable("extra_operation", operation);
        return args;
    }

    @Override
    protected String getMessageText() {
        // The text shown is the string passed in as messageId, unchanged.
        return getArguments().getString("extra_message");
    }

    private MarkOperation getOperation() {
        return (MarkOperation) getArguments().getSerializable("extra_operation");
    }

    @Override
    protected void onAfterAction() {
        BaseProgressDialog completeDialog = MarkCompleteDialog.newInstance(getEditorFactory(), getOperation());
        completeDialog.setTarget(getTargetFragment(), RequestCode.MARK_WITH_META_THREADS);
        getFragmentManager().beginTransaction().add(completeDialog, "MarkWithMetaThreadsComplete").commitAllowingStateLoss();
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }
}
