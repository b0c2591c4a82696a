/*
 * Asks the user to confirm moving a message with meta-threads to a target folder, then opens a
 * completion dialog for that folder built from the editor factory. The message id and the folder
 * id are kept in the arguments. The completion dialog reports to this dialog's target with the
 * MOVE_WITH_META_THREADS request code.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

public class MoveWithMetaThreadsDialog extends RepeatableDialogBase {

    public static MoveWithMetaThreadsDialog newInstance(@NonNull String messageId, @NonNull EditorFactory editorFactory, long targetId) {
        MoveWithMetaThreadsDialog dialog = new MoveWithMetaThreadsDialog();

        dialog.setArguments(createArguments(messageId, editorFactory, targetId));

        return dialog;
    }

    private static Bundle createArguments(String messageId, EditorFactory editorFactory, long targetId) {
        Bundle args = newBuilder()
                .setTitle(R.string.mapp_move_dialog_title)
                .setFolderId(targetId)
                .setEditorFactory(editorFactory)
                .build();

        args.putString("extra_message", messageId);
        return args;
    }

    @Override
    protected String getMessageText() {
        // The text shown is the string passed in as messageId, unchanged.
        return getArguments().getString("extra_message");
    }

    private long getFolderId(){
        // Reads back the folder id under folder_id, the key this code expects setFolderId to have
        // used; a missing key gives 0.
        return getArguments().getLong("folder_id");
    }

    @Override
    protected void onAfterAction() {
        BaseProgressDialog completeDialog = MoveToFolderCompleteDialog.newInstance(getEditorFactory(), getFolderId());
        completeDialog.setTarget(getTargetFragment(), RequestCode.MOVE_WITH_META_THREADS);
        getFragmentManager().beginTransaction().add(completeDialog, "MoveWithMetaThreadsComplete").commitAllowingStateLoss();
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }
}
