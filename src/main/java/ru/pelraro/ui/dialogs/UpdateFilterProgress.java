/*
 * Progress dialog that saves a mail filter. newInstance stores the account, filter parameters and
 * filter id in the arguments. onStartProgress runs an UpdateFilterEvent, which reads them back and
 * calls DataManager.updateFilter. The callback first dismisses the dialog and toasts any names
 * that already exist. On success it then toasts and sends an OK result with the updated filter id;
 * on failure it toasts an error and, when attached, tracks an analytics event.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.ui.fragments.mailbox.FilterParameters;
import ru.pelraro.utils.text.ListFormatter;

public class UpdateFilterProgress extends BaseProgressDialog {

    public static BaseProgressDialog newInstance(String account, FilterParameters parameters, String filterId) {
        BaseProgressDialog dialog = new UpdateFilterProgress();
        Bundle args = createProgressArguments(0, R.string.filter_saving_progress);
        args.putSerializable("filter_parameters", parameters);
        args.putString("account_name", account);
        args.putString("filter_id", filterId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new UpdateFilterEvent(this));
    }

    private void showAlreadyExistToast(List<String> strings) {
        // A null or empty list shows no toast. The number of names picks the plural template, and
        // the names joined by ListFormatter fill it.
        if (strings != null && strings.size() > 0) {
            String errorMessageTemplate = getResources().getQuantityString(R.plurals.filterAlreadyExist, strings.size());
            Toast.makeText(getActivity(), String.format(errorMessageTemplate, ListFormatter.join(strings)), Toast.LENGTH_LONG).show();
        }
    }

    private void onFilterChanged(String filterId) {
        Toast.makeText(getActivity(), R.string.filter_has_been_changed, Toast.LENGTH_LONG).show();
        Intent data = new Intent();
        data.putExtra("updated_filter_id", filterId);
        // The extra carries the filter id reported by the callback.
        sendResult(Activity.RESULT_OK, data);
    }

    @Analytics
    private void onChangeError(String error) {
        Toast.makeText(getActivity(), R.string.unable_to_change_filter, Toast.LENGTH_LONG).show();
        ContextWrapper context;
        // A detached fragment has no activity, so a DetachedAnalyticsContext stands in and the
        // tracking below is skipped. Only an attached fragment tracks "Settings_Filters_Error".
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        // String.valueOf turns a null error into "null", so the parameter value is never null.
        parameters.put("Error", String.valueOf(error));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Error", parameters);
        }
    }

    private static class UpdateFilterEvent extends FilterDialogFragmentAccessEvent<UpdateFilterProgress, DataManager.FilterUpdateCallback> {
        /**
         * The event is serialized, so a fixed version id keeps stored instances readable after
         * class changes.
         */
        private static final long serialVersionUID = 3356667228099994405L;

        protected UpdateFilterEvent(UpdateFilterProgress progress) {
            super(progress);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // Reads back the three values newInstance stored and passes this event as the last
            // argument of updateFilter.
            Bundle arguments = getOwnerOrThrow().getArguments();
            FilterParameters parameters = (FilterParameters) arguments.getSerializable("filter_parameters");
            String account = arguments.getString("account_name");
            String filterId = arguments.getString("filter_id");
            getDataManagerOrThrow().updateFilter(account, accessHandler, parameters, filterId, this);
        }

        @NonNull
        @Override
        protected DataManager.FilterUpdateCallback getCallHandler(@NonNull final UpdateFilterProgress progress) {
            // Both outcomes go through handleAlreadyExist first, so the dialog is dismissed and
            // the duplicate-name toast shown before the success or error handling runs.
            return new DataManager.FilterUpdateCallback() {
                @Override
                public void onFilterUpdated(List<String> alreadyExists, String filterId) {
                    handleAlreadyExist(alreadyExists);
                    progress.onFilterChanged(filterId);
                }

                @Override
                public void onFilterUpdateFailed(List<String> alreadyExists, String result) {
                    handleAlreadyExist(alreadyExists);
                    progress.onChangeError(result);
                }

                private void handleAlreadyExist(List<String> alreadyExists) {
                    progress.dismissAllowingStateLoss();
                    progress.showAlreadyExistToast(alreadyExists);
                }
            };
        }
    }
}
