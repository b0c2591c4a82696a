/*
 * Progress dialog that renames a mailbox folder. The folder travels in the arguments under
 * "extra_folder", and onStartProgress runs a RenameFolderEvent, which reads it back and asks the
 * data manager to rename it. Every outcome of the rename callback first dismisses the dialog and
 * then shows a success, not-found or error message. Not-found and error also send a
 * "Settings_Folders_Error" analytics event carrying the folder path. Cancellation and access
 * denial only dismiss; folder access denial also sends result 101 with the folder and shows the
 * error message.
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

public class RenameFolderProgress extends BaseProgressDialog{

    public static RenameFolderProgress newInstance(MailBoxFolder folder) {
        RenameFolderProgress dialog = new RenameFolderProgress();
        // Passes 0 as the title and the renaming text as the progress message.
        dialog.setArguments(createFolderArguments(0, R.string.folder_renaming_progress, folder));
        return dialog;
    }

    protected static Bundle createFolderArguments(int title, int message, MailBoxFolder folder) {
        Bundle args = createProgressArguments(title, message);
        // The same key is read back in RenameFolderEvent.access and reused in the result intent of
        // onFolderAccessDenied.
        args.putSerializable("extra_folder", folder);
        return args;
    }

    @Override
    protected void onStartProgress() {
        runAccessEvent(new RenameFolderEvent(this));
    }

    private void onRenameSuccess() {
        // Success is shown through the same error() builder as the failures, then answered with
        // RESULT_OK.
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(R.string.rename_folder_status_ok))
                .show();
        dismissWithResult(Activity.RESULT_OK);

    }

    @Analytics
    private void onRenameNotFound(String folderPath) {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(R.string.rename_folder_status_not_exits))
                .show();
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        // String.valueOf turns a null path into the text "null" rather than failing.
        params.put("Error", String.valueOf(folderPath));
        // Analytics go out only while the fragment is attached to an activity.
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("Settings_Folders_Error", params);
        }
    }

    @Analytics
    private void onRenameError(String folderPath) {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(R.string.rename_folder_status_error))
                .show();
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(folderPath));
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("Settings_Folders_Error", params);
        }
    }

    private void finishAndDismiss() {
        // dismissAllowingStateLoss avoids an IllegalStateException when state has already been
        // saved. All three rename outcomes pass through here; only a success answers, with
        // RESULT_OK from onRenameSuccess.
        dismissAllowingStateLoss();
    }

    private static class RenameFolderEvent extends FragmentAccessEvent<RenameFolderProgress, DataManager.RenameFolderCallback> {

        private static final long serialVersionUID = -7126642548028962846L;

        protected RenameFolderEvent(RenameFolderProgress owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // Reads the folder from the Bundle built by createFolderArguments.
            MailBoxFolder folder = (MailBoxFolder) getOwnerOrThrow().getArguments().getSerializable(
                    "extra_folder");
            // Passes the event itself, which also carries the access callbacks overridden below.
            getDataManagerOrThrow().renameFolder(handler, folder, this);
        }

        @Override
        protected void onAccess(@NonNull RenameFolderProgress owner) {
            super.onAccess(owner);
            // Dismisses after the base handling of a granted access.
            owner.dismissAllowingStateLoss();
        }

        @Override
        public boolean onCancelled() {
            // The owner can be null once the fragment is gone; then nothing is dismissed, and true
            // is returned either way.
            RenameFolderProgress owner = getOwner();
            if (owner != null) {
                owner.dismissAllowingStateLoss();
            }
            return true;
        }

        @Override
        public void onAccessDenied() {
            RenameFolderProgress owner = getOwner();
            if (owner != null) {
                owner.dismissAllowingStateLoss();
            }

        }

        @Override
        public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
            // Order: dismiss, send result 101 with the denied folder, show the error message only
            // if an application context is still available, then complete the event.
            RenameFolderProgress owner = getOwnerOrThrow();
            owner.dismissAllowingStateLoss();
            Intent intent = new Intent();
            intent.putExtra("extra_folder", folder);
            owner.sendResult(101, intent);
            Context context = getAppContext();
            if (context != null) {
                ErrorReporter.from(context)
                        .error()
                        .withMessage(context.getString(R.string.rename_folder_status_error))
                        .show();
            }
            onEventComplete();
        }


        @NonNull
        @Override
        protected DataManager.RenameFolderCallback getCallHandler(@NonNull final RenameFolderProgress owner) {
            return new DataManager.RenameFolderCallback() {
                @Override
                public void onSuccess() {
                    // Each outcome dismisses before reporting, so the message and analytics run
                    // after the dismiss request.
                    owner.finishAndDismiss();
                    owner.onRenameSuccess();
                }

                @Override
                public void onNotFound(String folderPath) {
                    owner.finishAndDismiss();
                    owner.onRenameNotFound(folderPath);
                }

                @Override
                public void onError(String folderPath) {
                    owner.finishAndDismiss();
                    owner.onRenameError(folderPath);
                }
            };
        }
    }
}
