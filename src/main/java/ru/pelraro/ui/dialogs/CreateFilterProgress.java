/*
 * Progress dialog that saves a filter for an account. newInstance stores the FilterParameters and
 * the account name. CreateFilterEvent sends them to the data manager's createFilter and maps its
 * callback onto the dialog. Success closes with RESULT_OK. Failure closes with no result code.
 * Either way, a toast names the senders that already had a filter.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.ui.fragments.mailbox.FilterParameters;
import ru.pelraro.utils.text.ListFormatter;

/**
 * Progress dialog that creates a filter on the server. Senders another filter already has are
 * named in a toast; a created filter answers RESULT_OK, a refused one shows the error.
 */
public class CreateFilterProgress extends BaseProgressDialog {

    /**
     * The declared return type is BaseProgressDialog, so callers see only the base type.
     */
    public static BaseProgressDialog newInstance(FilterParameters parameters, String account) {
        BaseProgressDialog dialog = new CreateFilterProgress();
        Bundle args = createProgressArguments(0, R.string.filter_saving_progress);
        args.putSerializable("filter_parameters", parameters);
        args.putString("account_name", account);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new CreateFilterEvent(this));
    }

    private void showAlreadyExistToast(List<String> senders) {
        // A null or empty list shows no toast.
        if (senders != null && senders.size() > 0) {
            // The plural form is picked by the count; with two senders the plural template gets
            // both names joined by ListFormatter as its one format argument.
            String template = getResources().getQuantityString(R.plurals.filterAlreadyExist, senders.size());
            Toast.makeText(getActivity(), String.format(template, ListFormatter.join(senders)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The filter variant of the access event dismisses this dialog when access is denied or
     * cancelled, so the progress never stays open without work behind it.
     */
    private static class CreateFilterEvent extends FilterDialogFragmentAccessEvent<CreateFilterProgress, DataManager.FilterCreateCallback> {
        private static final long serialVersionUID = 1L;

        CreateFilterEvent(CreateFilterProgress progress) {
            super(progress);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            Bundle arguments = getOwnerOrThrow().getArguments();
            // Account name, handler, parameters and callback are passed in the order createFilter
            // takes them.
            getDataManagerOrThrow().createFilter(arguments.getString("account_name"), accessHandler,
                    (FilterParameters) arguments.getSerializable("filter_parameters"), this);
        }

        @NonNull
        @Override
        protected DataManager.FilterCreateCallback getCallHandler(@NonNull final CreateFilterProgress progress) {
            return new DataManager.FilterCreateCallback() {
                @Override
                public void onFilterCreated(List<String> alreadyExists) {
                    // The toast runs before dismissal because it needs getActivity for its
                    // context.
                    progress.showAlreadyExistToast(alreadyExists);
                    progress.dismissWithResult(Activity.RESULT_OK);
                }

                @Override
                public void onFilterCreateFailed(List<String> alreadyExists, String result) {
                    // The generic failure toast appears only when no senders are listed; otherwise
                    // the already-exists toast that follows explains the failure.
                    if (alreadyExists == null || alreadyExists.isEmpty()) {
                        Toast.makeText(progress.getActivity(), R.string.unable_to_create_filter, Toast.LENGTH_LONG).show();
                    }
                    progress.showAlreadyExistToast(alreadyExists);
                    // The failure path sends no result code to the target; only the success path
                    // calls dismissWithResult.
                    progress.dismissAllowingStateLoss();
                }
            };
        }
    }
}
