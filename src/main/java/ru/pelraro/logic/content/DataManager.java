package ru.pelraro.logic.content;

import java.io.File;
import java.util.List;
import java.util.Map;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.CalcImageAttachSizes;
import ru.pelraro.ui.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.ui.fragments.settings.pin.PinCode;

/**
 * The app's access to its mailboxes and their content.
 */
public interface DataManager {
    /**
     * One profile per signed-in account of this app's type.
     */
    List<MailboxProfile> getMailboxProfiles();

    /**
     * The profile of the signed-in account with this login; null when there is none.
     */
    MailboxProfile getMailboxProfile(String login);

    /**
     * The active account's mailbox; its profile is null while there is no account.
     */
    ContentDataManager getContentDataManager();

    /**
     * Makes the account active; its Inbox becomes the current folder.
     */
    void setActiveProfile(MailboxProfile profile);

    /**
     * The server id of the folder the screens show; the Inbox at first.
     */
    long getCurrentFolderId();

    void setCurrentFolderId(long folderId);

    void addAccountListener(AccountListener listener);

    void removeAccountListener(AccountListener listener);

    void addFolderListener(FolderListener listener);

    void removeFolderListener(FolderListener listener);

    /**
     * Loads the active account's profile and folder list from the server into the local data.
     */
    void refreshFolders(AccessHandler handler, Callback<RefreshCallback> callback) throws AccessibilityException;

    /**
     * Loads the message list of the active account's folder from the server into the local data.
     * A locked folder of the local folder list goes to the handler's onFolderAccessDenied.
     */
    void refreshMessages(AccessHandler handler, long folderId, Callback<RefreshCallback> callback) throws AccessibilityException;

    /**
     * Loads the body of the active account's message from the server, which marks it read.
     */
    void loadMessageContent(AccessHandler handler, String messageId, Callback<MessageContentCallback> callback) throws AccessibilityException;

    /**
     * Creates the folder on the server, then reloads the folder list.
     */
    void createFolder(AccessHandler handler, MailBoxFolder folder, Callback<CreateFolderCallback> callback) throws AccessibilityException;

    /**
     * Gives the folder its new name (the folder's name) on the server, then reloads the folder list.
     * A locked folder goes to the handler's onFolderAccessDenied.
     */
    void renameFolder(AccessHandler handler, MailBoxFolder folder, Callback<RenameFolderCallback> callback) throws AccessibilityException;

    /**
     * Deletes the folder and its messages on the server and here, then reloads the folder list. A
     * locked folder goes to the handler's onFolderAccessDenied.
     */
    void deleteFolder(AccessHandler handler, MailBoxFolder folder, Callback<DeleteFolderCallback> callback) throws AccessibilityException;

    /**
     * Deletes every message of the folder on the server and here, then reloads the folder list.
     */
    void cleanFolder(AccessHandler handler, MailBoxFolder folder, Callback<CleanFolderCallback> callback) throws AccessibilityException;

    /**
     * Whether the license agreement was put to the user (accepted or not).
     */
    void setLicenseAgreementShown(boolean shown);

    /**
     * The version of the license agreement the user accepted.
     */
    void setLicenseAgreement(String agreement);

    void setNewslettersEnabled(boolean enabled);

    /**
     * Signs the active account out: it is removed from the phone, and the listener hears of it.
     */
    void signOut(LogoutListener listener);

    /**
     * Signs the account out: it is removed from the phone, and the listener hears of it.
     */
    void logout(MailboxProfile profile, LogoutListener listener);

    /**
     * Compares the PIN with the stored one.
     */
    void checkPin(PinCode pin, Callback<CheckPinCallback> callback);

    /**
     * Stores the PIN, encrypted, on every account.
     */
    void savePin(PinCode pin, Callback<UserDataCallback> callback);

    /**
     * Deletes the mailbox's filters with these server ids on the server and from the local tables.
     */
    void deleteFilters(AccessHandler handler, Callback<DeleteFiltersCallback> callback, String account, String... filterIds) throws AccessibilityException;

    /**
     * Whether every account's newsletters question was answered.
     */
    boolean isNewslettersAnswered();

    /**
     * Where a result goes: handle hands the callback of the one waiting for it, if it still is,
     * to the invoker.
     */
    interface Callback<T> {
        void handle(CallbackInvoker<T> invoker);
    }

    interface CallbackInvoker<T> {
        void invoke(T callback);
    }

    /**
     * Hears of the active account and of changes to the accounts' data.
     */
    interface AccountListener {
        void onActiveAccountChanged(MailboxProfile profile);

        void onAccountUpdated(MailboxProfile profile);
    }

    /**
     * Hears that the current folder went back to the Inbox, as when the active account changes.
     */
    interface FolderListener {
        void onFolderReset();
    }

    /**
     * Hears that the local mail data or the current folder changed.
     */
    interface Observer {
        void onDataChanged();
    }

    /**
     * Hears that an account was signed out.
     */
    interface LogoutListener {
        void onLogout(MailboxProfile profile);
    }

    /**
     * Whether the server took an account's newsletters consent.
     */
    interface ConsentCallback {
        void onSuccess();

        void onError();
    }

    interface RefreshCallback {
        void onRefreshed();

        void onError();
    }

    interface MessageContentCallback {
        void onContentLoaded(MailMessageContent content);

        void onError();
    }

    interface CreateFolderCallback {
        void onCreated();

        void onError();
    }

    /**
     * The failures carry the server's message.
     */
    interface RenameFolderCallback {
        void onSuccess();

        void onNotFound(String folderPath);

        void onError(String folderPath);
    }

    interface DeleteFolderCallback {
        void onSuccess();

        void onFolderNotExist(String error);

        void onError(String error);
    }

    interface CleanFolderCallback {
        void onCleaned();

        void onError();
    }

    interface CheckPinCallback {
        void onPinChecked(CheckPinStatus status);
    }

    interface UserDataCallback {
        void onCompleted();
    }

    interface FiltersCallback {
        void onFiltersLoaded(List<Filter> filters);

        void onError();
    }

    interface DeleteFiltersCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * A filter from the server; null when the server has no such filter.
     */
    interface FilterLoadCallback {
        void onLoaded(Filter filter);

        void onError();
    }

    /**
     * Whether the server took what a share command sent.
     */
    interface ShareResultHandler {
        void onSuccess();

        void onError();
    }

    /**
     * A code was sent: the request's token, the code's length and the seconds before another may
     * be asked for.
     */
    interface CodeRequestCallback {
        void onCodeRequested(String regTokenId, int codeLength, int codeWaitSeconds);

        void onError(RequestError error);
    }

    interface ConfirmDeleteCallback {
        void onSuccess();

        void onError(RequestError error);
    }

    interface PersonalDataCallback {
        void onSuccess();

        void onError();
    }

    /**
     * The senders another filter already has were left out (alreadyExists, empty when none).
     */
    interface FilterCreateCallback {
        void onFilterCreated(List<String> alreadyExists);

        void onFilterCreateFailed(List<String> alreadyExists, String result);
    }

    /**
     * As FilterCreateCallback, for a changed filter.
     */
    interface FilterUpdateCallback {
        void onFilterUpdated(List<String> alreadyExists, String filterId);

        void onFilterUpdateFailed(List<String> alreadyExists, String result);
    }

    interface TerminateSessionsCallback {
        void onTerminated();

        void onError();
    }

    /**
     * A mail went on the send queue, or one of its files is gone.
     */
    interface SendMessageCallback {
        void onSuccess(SendMessagePersistParamsImpl persistParams);

        void onAttachNotFound();
    }

    interface CalcImageSizesCallback {
        void onCalculated(CalcImageAttachSizes.AttachScalesData attachScalesData);

        void onFailed();
    }

    interface ChangeAvatarCallback {
        void onSuccess();

        /**
         * The server refused the image.
         */
        void onError(ChangeAvatarError error);

        void onFailure(String error);

        void onTimeout(String error);
    }

    interface ChangeNameCallback {
        void onSuccess();

        void onError(String error);
    }

    /**
     * A code went out (by SMS or call): the token to check it under, its length and how long to
     * wait before asking again.
     */
    interface PhoneCodeCallback {
        void onCodeSent(String regToken, int length, int waitSeconds);

        void onError(RequestError error);
    }

    interface PhoneConfirmCallback {
        void onConfirmed(String loginId);

        void onError(RequestError error);
    }

    interface NewPhoneConfirmCallback {
        void onConfirmed(String phone);

        void onError(RequestError error);
    }

    /**
     * A refusal carries the message to show.
     */
    interface FolderLoginCallback {
        void onSuccess();

        void onError(String message);
    }

    interface EditMessagesCallback {
        void onDone();

        void onError();
    }

    /**
     * How much other mail the chosen messages' senders have, and from how many of them.
     */
    interface SpamCountsCallback {
        void onCounted(int messagesCount, int sendersCount);

        void onError();
    }

    /**
     * The attachments' files by attachment URI; or the message is gone from the server.
     */
    interface LoadAttachCallback {
        void onLoaded(Map<String, File> attaches);

        void onMailDeleted();

        void onError();
    }

    interface CopyFileCallback {
        void onCopied(File target);

        void onError();
    }

    /**
     * Saved: the names of the files saved and the cloud folder; or the cloud is full; or the
     * server could not save them now, and trying again may do.
     */
    interface SaveToCloudCallback {
        void onSuccess(List<String> savedFilesNames, String directoryId);

        void onCloudFull();

        void onRetry();
    }

    /**
     * Collecting the debug information for a feedback mail: its file, or a failure (also when
     * cancelled).
     */
    interface DebugInfoCallback {
        void onDebugInfoCollected(File file);

        void onDebugInfoFailed();
    }

    /**
     * Loading a queued mail: the mail, or a failure when it is no longer on the queue.
     */
    interface PersistParamsCallback {
        void onLoaded(SendMessagePersistParamsImpl persistParams);

        void onFailed();
    }
}
