/*
 * Asks the user to confirm marking every message in one folder as read, and runs the server
 * command if they agree. newInstance packs the folder id, title, message, plate id, lower-cased
 * plate location and unread count into the arguments, and the getters read them back. onAttach
 * obtains the CommonDataManager that markAllAsRead needs, so confirmation has to come after
 * attach. The command runs with UNSET_UNREAD and is observed on the main thread by a
 * CommandCallback holding the application context. An OK status triggers a forced sync of the
 * current account; any other status, a cancellation or an error shows a failure message that
 * depends on network availability. Confirm and cancel each record their own analytics event.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Keep;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import park.exchange.client.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.database.sync.MarkSyncOperation;
import ru.pelraro.data.cmd.server.MarkAllMessageCommand;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DefaultDataManagerImpl;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.ui.fragments.adapter.PlateCancelAction;
import ru.pelraro.ui.presentation.Plate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.D, logTag = "MarkAllAsReadDialog")
public class MarkAllAsReadDialog extends RepeatableDialogBase {

    private static final Log LOG = Log.getLog(MarkAllAsReadDialog.class);

    /**
     * Stays null until onAttach, and markAllAsRead dereferences it without a check.
     */
    private CommonDataManager dataManager;

    public static MarkAllAsReadDialog newInstance(long folderId, Plate plate, int unreadMessagesCount) {
        MarkAllAsReadDialog dialog = new MarkAllAsReadDialog();
        // setCancelable(false) disables back-press and outside-touch cancellation, so the dialog
        // closes only through its own actions.
        dialog.setCancelable(false);

        Bundle bundle = newBuilder()
                .setFolderId(folderId)
                .setTitle(R.string.notification_action_mark_all_read)
                .setMessage(R.string.mark_all_as_read_confirm)
                .build();

        bundle.putString("plate_id", plate.getId());
        // Locale.ENGLISH keeps lower-casing independent of the device locale, for example "INBOX"
        // always becomes "inbox" and never gains a dotless i.
        bundle.putString("plate_location", plate.getLocation().toString().toLowerCase(Locale.ENGLISH));
        bundle.putInt("unread_count", unreadMessagesCount);
        dialog.setArguments(bundle);
        return dialog;
    }

    private long getFolderId() {
        // Bundle.getLong yields 0 when the key is absent.
        return getArguments().getLong("folder_id");
    }

    private String getPlateId() {
        return getArguments().getString("plate_id");
    }

    private int getUnreadCount() {
        // getInt yields 0 when absent, and the message is then formatted with 0.
        return getArguments().getInt("unread_count");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }

    @Override
    protected String getMessageText() {
        // The message resource id stored under "message" is used as a format string with the
        // unread count as its argument, so a count of 12 puts 12 into the confirm text.
        return getString(getArguments().getInt("message"), getUnreadCount());
    }

    @Override
    protected void onConfirm() {
        // onAfterAction runs before the command is started.
        onAfterAction();
        markAllAsRead();
    }

    @Analytics
    @Override
    protected void onCancelClicked() {
        // The plate cancel action runs before the base class handles the click, and the analytics
        // event is sent afterwards.
        new PlateCancelAction(getContext(), getPlateId()).perform();
        super.onCancelClicked();
        // Events are only tracked while the fragment is attached to an activity
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> analyticsParams = new LinkedHashMap<>();
        analyticsParams.put("panelName", String.valueOf(getAnalyticsPanelName()));
        analyticsParams.put("location", String.valueOf(getLocation()));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("MessageListPanel_action1_Action", analyticsParams);
        }
    }

    @Analytics
    private void markAllAsRead() {
        ContentDataManager contentDataManager = dataManager.getContentDataManager();
        Application application = dataManager.getApplication();
        // The folder is looked up to pass its server last-modified value into the command
        // parameters, and it is dereferenced without a null check.
        MailBoxFolder folder = dataManager.getFolder(new AccessHandler(null, null), getFolderId());
        MarkAllMessageCommand.Params params = MarkAllMessageCommand.Params.markSyncOperation(contentDataManager, getFolderId(),
                folder.getServerLastModified(), MarkSyncOperation.UNSET_UNREAD);
        MarkAllMessageCommand command = new MarkAllMessageCommand(application, params);

        // The callback is given the application context rather than the dialog, so it can still
        // show messages and request a sync after this dialog is gone. Results are delivered on the
        // main thread.
        command.execute(ArbiterProvider.getArbiter(application)).observe(MailboxCommandHost.mainThread(), new CommandCallback(application));

        // Tracking repeats the attached-only rule used in onCancelClicked, under a different event
        // name.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> analyticsParams = new LinkedHashMap<>();
        analyticsParams.put("panelName", String.valueOf(getAnalyticsPanelName()));
        analyticsParams.put("location", String.valueOf(getLocation()));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("MessageListPanel_action2_Action", analyticsParams);
        }
    }

    @Keep
    private String getLocation() {
        return getArguments().getString("plate_location");
    }

    private String getAnalyticsPanelName() {
        // With plate id "Promo" this gives "promo_confirm"; a null plate id would throw here.
        return getPlateId().toLowerCase(Locale.ENGLISH) + "_confirm";
    }

    /**
     * Maps the command outcome to user-visible feedback: only a CommandStatus.OK leads to a sync,
     * and everything else ends in showFailure.
     */
    private static class CommandCallback implements ObservableCommand.ResultCallback {

        private final Context context;

        private CommandCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onDone(Object result) {
            // The result is assumed to be a CommandStatus; the cast fails for any other type.
            onResult((CommandStatus<?>) result);
        }

        public void onResult(CommandStatus<?> status) {
            if (status instanceof CommandStatus.OK) {
                syncAfterSuccess();
            } else {
                showFailure();
            }
        }

        private void syncAfterSuccess() {
            // The cast requires CommonDataManager.from to return a DefaultDataManagerImpl, because
            // requestSync and getCurrentAccount are called on that type.
            DefaultDataManagerImpl dataManagerImpl = (DefaultDataManagerImpl) CommonDataManager.from(context);
            Bundle bundle = new Bundle();
            // The force flag in the sync extras makes the follow-up sync run with the
            // "sync_force_extra" option set.
            bundle.putBoolean("sync_force_extra", true);
            dataManagerImpl.requestSync(dataManagerImpl.getCurrentAccount(), bundle);
        }

        @Override
        public void onCancelled() {
            // Cancellation of the command is reported to the user the same way as a failure.
            showFailure();
        }

        @Override
        public void onError(Exception e) {
            showFailure();
        }

        public void showFailure() {
            // Without a network the mapp_restore_inet text is shown; otherwise operation_unsuccess.
            boolean networkAvailable = NetworkUtils.isNetworkAvailable(context);

            // The error-styled message is created once; only its text depends on the network
            // check, and it is shown after one of the two texts is set.
            final ErrorReporter.Message errorReporter = ErrorReporter.from(context).error();
            if (networkAvailable) {
                errorReporter.withMessage(context.getString(R.string.operation_unsuccess));
            } else {
                errorReporter.withMessage(context.getString(R.string.mapp_restore_inet));
            }
            errorReporter.show();
        }
    }

}
