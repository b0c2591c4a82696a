/*
 * Shows a progress dialog while one account's filters are deleted. The account name and filter ids
 * travel in the fragment arguments. The base dialog runs a DeleteFilterEvent, which reads them
 * back and asks the data manager to delete the filters. The event's callback reports the outcome
 * with a toast and, on success, a RESULT_OK result; on error it also records an analytics event.
 * Success, error, denied access and completed access all dismiss the dialog, and cancellation does
 * too when the owner is still present.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;

public class DeleteFilterProgress extends BaseProgressDialog {

    /**
     * Title id 0 and the "deleting" message are fixed here; calling with no filter ids stores an
     * empty array under "filters".
     */
    public static DeleteFilterProgress newInstance(String accountName, String... filterIds) {
        Bundle args = buildArguments(0, R.string.filter_deleting_progress, accountName, filterIds);
        DeleteFilterProgress dialog = new DeleteFilterProgress();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The "filters" and "account_name" keys must match what DeleteFilterEvent.access reads back,
     * because the event takes its input only from these arguments.
     */
    protected static Bundle buildArguments(int titleId, int messageId, String accountName, String... filterIds) {
        Bundle args = createProgressArguments(titleId, messageId);
        args.putStringArray("filters", filterIds);
        args.putString("account_name", accountName);

        return args;
    }

    @Override
    protected void onStartProgress() {
        // The base dialog calls this hook to begin work, and the event keeps a reference to this
        // dialog as its owner.
        runAccessEvent(new DeleteFilterEvent(this));
    }

    private void onDeleteSuccess() {
        Toast.makeText(getActivity(), R.string.delete_filter_status_ok, Toast.LENGTH_SHORT).show();
        // The result goes out after the toast, and the callback dismisses the dialog after this
        // method returns.
        sendResult(Activity.RESULT_OK);
    }

    @Analytics
    private void onDeleteError(String errorCode) {
        Toast.makeText(getActivity(), R.string.delete_filter_status_error, Toast.LENGTH_SHORT).show();
        // Events are only tracked while the fragment is attached to an activity
        ContextWrapper context;
        // When the fragment is detached, a DetachedAnalyticsContext stands in, and the instanceof
        // check below then skips tracking entirely.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null error code into the text "null" rather than failing.
        params.put("Error", String.valueOf(errorCode));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Error", params);
        }
    }

    /**
     * The event is serializable, so it holds the owning dialog through the base class instead of
     * copying the arguments into fields.
     */
    private static class DeleteFilterEvent extends FragmentAccessEvent<DeleteFilterProgress, DataManager.DeleteFiltersCallback> {

        private static final long serialVersionUID = -5753297406902400706L;

        protected DeleteFilterEvent(DeleteFilterProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // Arguments are read from the owner at access time, so a missing owner stops the call
            // before the data manager is reached.
            Bundle args = getOwnerOrThrow().getArguments();
            getDataManagerOrThrow().deleteFilters(accessHandler, this, args.getString("account_name"), args.getStringArray("filters"));
        }

        @Override
        public boolean onCancelled() {
            // The owner may already be gone when cancellation arrives, hence the null check;
            // returning true reports the cancellation as handled.
            final DeleteFilterProgress progress = getOwner();
            if (progress != null) {
                progress.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        protected void onAccess(@NonNull DeleteFilterProgress component) {
            super.onAccess(component);
            component.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            getOwnerOrThrow().dismissAllowingStateLoss();
        }

        @NonNull
        @Override
        protected DataManager.DeleteFiltersCallback getCallHandler(@NonNull final DeleteFilterProgress deleteFilterProgress) {
            // The callback is bound to the dialog instance passed in, and each branch reports
            // first and dismisses afterwards.
            return new DataManager.DeleteFiltersCallback() {
                @Override
                public void onSuccess() {
                    deleteFilterProgress.onDeleteSuccess();
                    deleteFilterProgress.dismissAllowingStateLoss();
                }

                @Override
                public void onError(String error) {
                    deleteFilterProgress.onDeleteError(error);
                    deleteFilterProgress.dismissAllowingStateLoss();
                }
            };
        }
    }
}
