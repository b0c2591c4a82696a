/*
 * Abstract progress dialog that saves a collection of attachments to cloud storage. Subclasses
 * supply the attachments, the summary text, the message duration and an anchor view.
 * onStartProgress starts an event with the attachments. Its callback shows a result message with a
 * "view" action on success, a plural "storage full" error when space runs out, or sends a
 * cancelled result flagged "retry"; each path then dismisses. The "view" action opens the saved
 * folder in the cloud app if it is installed and resolves the intent, and otherwise goes to the
 * store link.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.Collection;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.Attach;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.mailbox.CloudDialogLauncher;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.safeutils.PackageQuery;

public abstract class SaveToCloudBaseProgress extends BaseProgressDialog {

    protected SaveToCloudBaseProgress() {}

    @Override
    protected void onStartProgress() {
        // getAttaches is read here for the event and again in showCloudFullMessage, so subclasses
        // should return the same collection both times.
        startAccessEvent(new SaveAttachmentsToCloudEvent(this, getAttaches()));
    }

    private void showCloudFullMessage() {
        final Resources resources = getResources();
        // The plural form follows the attachment count; with one attachment the locale's singular
        // form is chosen.
        final CharSequence text = resources.getQuantityText(R.plurals.cloud_mail_ru_is_full, getAttaches().size());
        ErrorReporter.from(getContext())
                .error()
                .withMessage(text.toString())
                .show();
    }

    /**
     * Subclass hook: how long the success message stays, given the saved file names.
     */
    protected abstract int getResultDuration(List<String> savedFileNames);

    protected abstract Collection<Attach> getAttaches();

    /**
     * Subclass hook: the message text for the success result, built from the saved names and the
     * target directory id.
     */
    protected abstract String buildResultSummary(List<String> savedFileNames, String directoryId);

    @IdRes
    protected abstract int getAnchorViewId();

    private void showSaveResultDialog(List<String> savedFileNames, String directoryId) {
        final FragmentActivity activity = getActivity();
        // The listener keeps the activity as its context for the later launch.
        final CloudLinkClickListener clickListener = new CloudLinkClickListener(directoryId, activity);

        CloudMessageBuilder builder = new CloudMessageBuilder()
                .setMessage(buildResultSummary(savedFileNames, directoryId))
                .setDuration(getResultDuration(savedFileNames))
                .setAction(getString(R.string.view), clickListener);

        // An activity implementing CloudActivity shows the message itself; any other host gets it
        // through CloudDialogLauncher anchored at getAnchorViewId.
        if (activity instanceof CloudActivity) {
            ((CloudActivity) activity).showMessage(builder);
        } else {
            CloudDialogLauncher.from(this, getAnchorViewId()).show(builder);
        }
    }

    private static class CloudLinkClickListener implements View.OnClickListener {
        private final String folderId;
        private final Context context;

        public CloudLinkClickListener(String folderId, Context context) {
            this.folderId = folderId;
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            // The package check comes first; openCloudFolder falls back to the store a second time
            // if no activity resolves the intent.
            if(isCloudInstalled()) {
                openCloudFolder();
            }
            else {
                openCloudStore();
            }
        }

        private void openCloudStore() {
            String url = getContext().getResources().getString(R.string.cloud_link);
            String packageName = getContext().getResources().getString(R.string.cloud_package_name);
            // Hands the store link and package name from resources to the data manager's cloud
            // router.
            CommonDataManager.from(getContext()).getCloudRouter().withLink(url).withPackage(packageName);
        }

        private void openCloudFolder() {
            final Intent intent = new Intent();
            // The current profile's login becomes the account query parameter of the folder URI.
            final Uri folderUri = buildCloudUri(CommonDataManager.from(getContext()).getContentDataManager().getProfile().getLogin(), folderId);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setPackage("ru.pelraro.cloud");
            intent.setData(folderUri);
            // resolveActivity defaults to null, and null means no activity in the cloud package
            // handles the URI.
            ComponentName componentName = (ComponentName) PackageQuery.from(getContext()).resolveActivity(intent).withDefault(null).getResult();
            if(componentName == null) {
                openCloudStore();
            }
            else {
                getContext().startActivity(intent);
            }
        }

        private static Uri buildCloudUri(String login, String folderId) {
            return new Uri.Builder()
                    .scheme(ContentResolver.SCHEME_CONTENT)
                    .authority("ru.pelraro.cloud.filestructure")
                    .appendPath("openfolder")
                    .appendPath(folderId)
                    .appendQueryParameter("account", login)
                    .build();
        }

        private boolean isCloudInstalled() {
            // Installed means findPackage returned a non-null result; its default is null.
            return PackageQuery.from(getContext()).findPackage("ru.pelraro.cloud").withDefault(null).getResult() != null;
        }

        private Context getContext() {
            return context;
        }
    }

    private static class SaveAttachmentsToCloudEvent extends FragmentAccessEvent<SaveToCloudBaseProgress, DataManager.SaveToCloudCallback> {

        private static final long serialVersionUID = -8745089087503422957L;
        private final Collection<Attach> mAttaches;

        protected SaveAttachmentsToCloudEvent(SaveToCloudBaseProgress owner, Collection<Attach> attaches) {
            super(owner);
            mAttaches = attaches;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            dataManager.saveAttachmentsToCloud(handler, this, mAttaches);
        }

        @NonNull
        @Override
        protected DataManager.SaveToCloudCallback getCallHandler(@NonNull final SaveToCloudBaseProgress owner) {
            return new DataManager.SaveToCloudCallback() {
                @Override
                public void onSuccess(List<String> savedFilesNames, String directoryId) {
                    // The result message is shown while the dialog is still up, then RESULT_OK is
                    // sent and the dialog dismissed.
                    owner.showSaveResultDialog(savedFilesNames, directoryId);
                    owner.dismissWithResult(Activity.RESULT_OK);
                    owner.dismissAllowingStateLoss();
                }

                @Override
                public void onCloudFull() {
                    // Shows the plural error before answering RESULT_CANCELED.
                    owner.showCloudFullMessage();
                    owner.dismissWithResult(Activity.RESULT_CANCELED);
                    owner.dismissAllowingStateLoss();
                }

                @Override
                public void onRetry() {
                    // Also cancelled, but the retry extra sets it apart from the storage-full
                    // outcome's plain RESULT_CANCELED.
                    owner.sendResult(Activity.RESULT_CANCELED, new Intent().putExtra("retry", true));
                    owner.dismissAllowingStateLoss();
                }
            };
        }
    }

}
