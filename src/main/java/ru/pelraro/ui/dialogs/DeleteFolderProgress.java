/*
 * Shows a progress dialog while a single mail folder is deleted. The folder travels serialized in
 * the fragment arguments, and a DeleteFolderEvent run by the base dialog reads it back and calls
 * the data manager. The callback handles three outcomes: success (message plus RESULT_OK), folder
 * not existing, and general error, and the last two also send an analytics event. A separate
 * folder-access-denied path dismisses the dialog, returns result code 101 with the folder attached
 * and shows an error through the application context. Messages go through ErrorReporter rather
 * than Toast.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.util.reporter.ErrorReporter;

public class DeleteFolderProgress extends BaseProgressDialog {

    public static DeleteFolderProgress newInstance(MailBoxFolder folder) {
        Bundle args = buildArguments(0, R.string.folder_deleting_progress, folder);
        DeleteFolderProgress dialog = new DeleteFolderProgress();
        dialog.setArguments(args);
        return dialog;
    }

    protected static Bundle buildArguments(int titleId, int messageId, MailBoxFolder folder) {
        Bundle args = createProgressArguments(titleId, messageId);
        // The folder is stored with putSerializable and cast back in DeleteFolderEvent.access, so
        // the key "extra_folder" must stay the same in both places.
        args.putSerializable("extra_folder", folder);
        return args;
    }

    @Override
    protected void onStartProgress() {
        // The base dialog starts the work through this hook; the event keeps this dialog as its
        // owner.
        runAccessEvent(new DeleteFolderEvent(this));
    }

    private void onDeleteSuccess() {
        showToast(R.string.delete_folder_status_ok);
        sendResult(Activity.RESULT_OK);
    }

    @Analytics
    private void onNotExist(String errorCode) {
        // The not-exist and general-error paths send the same event name with the same "Error"
        // parameter, so only the error code separates them in analytics.
        showToast(R.string.delete_folder_status_not_exist);
        // Events are only tracked while the fragment is attached to an activity
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(errorCode));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Error", params);
        }
    }

    @Analytics
    private void onDeleteError(String errorCode) {
        // The error text differs from onNotExist, but the tracking below is identical.
        showToast(R.string.delete_folder_status_error);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(errorCode));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Error", params);
        }
    }

    private void showToast(int messageResId) {
        // Despite its name, this shows an error-styled ErrorReporter message built from the
        // dialog's own context, not a Toast.
        ErrorReporter.from(getContext()).error().withMessage(getString(messageResId)).show();
    }

    private static class DeleteFolderEvent extends FragmentAccessEvent<DeleteFolderProgress, DataManager.DeleteFolderCallback> {

        private static final long serialVersionUID = -8745089087703422957L;

        protected DeleteFolderEvent(DeleteFolderProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // The cast relies on buildArguments having stored a MailBoxFolder under this key.
            MailBoxFolder folder = (MailBoxFolder) getOwnerOrThrow().getArguments().getSerializable("extra_folder");
            getDataManagerOrThrow().deleteFolder(accessHandler, folder, this);
        }

        @NonNull
        @Override
        protected DataManager.DeleteFolderCallback getCallHandler(@NonNull final DeleteFolderProgress folderProgress) {
            // Each outcome runs its reporting method first and then dismisses the dialog, so the
            // report still sees the fragment attached where it was.
            return new DataManager.DeleteFolderCallback() {
                @Override
                public void onSuccess() {
                    folderProgress.onDeleteSuccess();
                    folderProgress.dismissAllowingStateLoss();
                }

                @Override
                public void onFolderNotExist(String error) {
                    folderProgress.onNotExist(error);
                    folderProgress.dismissAllowingStateLoss();
                }

                @Override
                public void onError(String error) {
                    folderProgress.onDeleteError(error);
                    folderProgress.dismissAllowingStateLoss();
                }
            };
        }

        @Override
        public void onAccessed() {
            // After the base class handles completion, the dialog is dismissed only if the owner
            // still exists.
            super.onAccessed();
            DeleteFolderProgress progress = getOwner();
            if (progress != null) {
                progress.dismissAllowingStateLoss();
            }
        }

        @Override
        protected void onAccess(@NonNull DeleteFolderProgress component) {
            super.onAccess(component);
            // Access handled through the component also dismisses, so the dialog closes whichever
            // completion route the base class takes.
            component.dismissAllowingStateLoss();
        }

        @Override
        public void onAccessDenied() {
            getOwnerOrThrow().dismissAllowingStateLoss();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
            DeleteFolderProgress progress = getOwnerOrThrow();
            progress.dismissAllowingStateLoss();
            Intent intent = new Intent();
            intent.putExtra("extra_folder", folder);
            progress.sendResult(101, intent);

            // The application context is used because the dialog may already be detached; if it is
            // null, no message is shown.
            Context appContext = getAppContext();
            if (appContext != null) {
                ErrorReporter.from(appContext)
                        .error()
                        .withMessage(appContext.getString(R.string.delete_folder_status_error))
                        .show();
            }
            // Completion is signalled explicitly on this path after the result and message are
            // handled.
            onEventComplete();
        }

        @Override
        public boolean onCancelled() {
            // Cancellation may arrive after the owner is gone; returning true reports it as
            // handled.
            DeleteFolderProgress progress = getOwner();
            if (progress != null) {
                progress.dismissAllowingStateLoss();
            }
            return true;
        }
    }
}
