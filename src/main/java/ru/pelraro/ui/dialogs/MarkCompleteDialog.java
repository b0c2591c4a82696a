/*
 * Progress dialog that applies a MarkOperation to the selected mail. newInstance stores the editor
 * factory and the operation. edit sends a "mark" edit whose "operation" value is the operation's
 * server name.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Puts the mark on the chosen mail, meta-thread groups whole, on the server.
 */
public class MarkCompleteDialog extends EditMessagesProgress {

    public static MarkCompleteDialog newInstance(EditorFactory editorFactory, MarkOperation operation) {
        MarkCompleteDialog dialog = new MarkCompleteDialog();
        // The mark progress text is the dialog's message, with no title.
        Bundle args = createArguments(R.string.mark_progress, editorFactory);
        args.putSerializable("extra_operation", operation);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void edit(CommonDataManager dataManager, AccessHandler handler,
                        DataManager.Callback<DataManager.EditMessagesCallback> callback) throws AccessibilityException {
        MarkOperation operation = (MarkOperation) getArguments().getSerializable("extra_operation");
        // The trailing arguments form a key and value pair: "operation" followed by the
        // operation's server name.
        dataManager.editMessages(handler, getEditorFactory(), "mark", callback, "operation", operation.getServerName());
    }
}
