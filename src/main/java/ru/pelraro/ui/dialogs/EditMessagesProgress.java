/*
 * Base for progress dialogs that send one edit of the selected mail to the server. Subclasses
 * build their arguments with createArguments, add their own keys and implement edit. EditEvent
 * calls the owner's edit during access and passes itself as the callback. onDone closes with
 * RESULT_OK; onError shows a generic failure message and closes with RESULT_CANCELED.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * A progress that does its action on the chosen mail (the "editor_factory" argument) on the server
 * and closes with OK; a failure is told and closes with cancel.
 */
public abstract class EditMessagesProgress extends BaseProgressDialog {

    /**
     * The selection comes as an EditorFactory stored under "editor_factory"; subclasses such as
     * MarkCompleteDialog add their own keys to the returned Bundle.
     */
    protected static Bundle createArguments(int message, EditorFactory editorFactory) {
        Bundle args = createProgressArguments(0, message);
        args.putSerializable("editor_factory", editorFactory);
        return args;
    }

    /**
     * The factory is read from the arguments on each call, so it survives recreation of the
     * fragment.
     */
    protected EditorFactory getEditorFactory() {
        return (EditorFactory) getArguments().getSerializable("editor_factory");
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new EditEvent(this));
    }

    /**
     * The implementation must pass the callback on to the data manager, because that is how
     * EditEvent's handler learns the outcome.
     */
    protected abstract void edit(CommonDataManager dataManager, AccessHandler handler,
                                 DataManager.Callback<DataManager.EditMessagesCallback> callback) throws AccessibilityException;

    private static class EditEvent extends FragmentAccessEvent<EditMessagesProgress, DataManager.EditMessagesCallback> {
        private static final long serialVersionUID = 8140517384226386213L;

        EditEvent(EditMessagesProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The edit runs only inside access, with the data manager and the handler of that
            // access.
            getOwnerOrThrow().edit(getDataManagerOrThrow(), handler, this);
        }

        @NonNull
        @Override
        protected DataManager.EditMessagesCallback getCallHandler(@NonNull final EditMessagesProgress owner) {
            return new DataManager.EditMessagesCallback() {
                @Override
                public void onDone() {
                    // Success shows no message and just answers RESULT_OK.
                    owner.dismissWithResult(Activity.RESULT_OK);
                }

                @Override
                public void onError() {
                    // The generic failure text is shown before the dialog closes with
                    // RESULT_CANCELED.
                    ErrorReporter.from(owner.getContext()).error().withMessage(owner.getString(R.string.operation_unsuccess)).show();
                    owner.dismissWithResult(Activity.RESULT_CANCELED);
                }
            };
        }
    }
}
