package ru.pelraro.ui.dialogs;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Marks the chosen mail spam without a confirmation: it goes to Spam, and so does its senders'
 * later mail; their other mail stays.
 */
public class MarkSpamAddressBookCompleteDialog extends EditMessagesProgress {

    public static MarkSpamAddressBookCompleteDialog newInstance(EditorFactory editorFactory) {
        MarkSpamAddressBookCompleteDialog dialog = new MarkSpamAddressBookCompleteDialog();
        dialog.setArguments(createArguments(R.string.spam_progress, editorFactory));
        return dialog;
    }

    @Override
    protected void edit(CommonDataManager dataManager, AccessHandler handler,
                        DataManager.Callback<DataManager.EditMessagesCallback> callback) throws AccessibilityException {
        dataManager.editMessages(handler, getEditorFactory(), "spam", callback, "remove", false, "newsletters_only", false);
    }
}
