/*
 * Progress dialog that moves the selected mail to another folder. newInstance stores the editor
 * factory and the target folder id. edit sends a "move" edit with that id as "target".
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Moves the chosen mail, meta-thread groups whole, to the folder on the server.
 */
public class MoveToFolderCompleteDialog extends EditMessagesProgress {

    public static MoveToFolderCompleteDialog newInstance(EditorFactory editorFactory, long folderId) {
        MoveToFolderCompleteDialog dialog = new MoveToFolderCompleteDialog();
        Bundle args = createArguments(R.string.move_progress, editorFactory);
        // The folder id goes next to the editor factory in the Bundle built by createArguments.
        args.putLong("folder_id", folderId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void edit(CommonDataManager dataManager, AccessHandler handler,
                        DataManager.Callback<DataManager.EditMessagesCallback> callback) throws AccessibilityException {
        // The trailing pair sends "target" with the stored folder id; a missing key would read as
        // 0.
        dataManager.editMessages(handler, getEditorFactory(), "move", callback, "target", getArguments().getLong("folder_id"));
    }
}
