/*
 * Gives the screens a single entry point for account, preference, folder, filter, attachment,
 * avatar, phone and account-deletion work. Accounts are read from the system account manager, and
 * the active one comes from a default-preferences key. Most server operations first pass the
 * caller's AccessHandler authorization check, which throws before anything is sent. They then
 * start a command, or a chain or group of commands, on the arbiter's executors and observe the
 * outcome on the main thread, where it becomes a call on the caller's Callback. The shared state
 * is the listener and observer lists and the current folder id; setActiveProfile and successful
 * data changes notify them.
 */
package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.SocketTimeoutException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import park.exchange.client.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.cache.Caches;
import ru.pelraro.data.cmd.server.AccountFlagCommand;
import ru.pelraro.data.cmd.server.AvatarUploadCommand;
import ru.pelraro.data.cmd.database.MarkAttachMoneyToCancel;
import ru.pelraro.data.cmd.server.ChangeAvatarCommand;
import ru.pelraro.data.cmd.server.ChangeNameCommand;
import ru.pelraro.data.cmd.server.EditFolderCommand;
import ru.pelraro.data.cmd.server.EditMessagesCommand;
import ru.pelraro.data.cmd.server.FolderLoginCommand;
import ru.pelraro.data.cmd.server.FolderLoginCommandImpl;
import ru.pelraro.data.cmd.server.DeleteFiltersCommand;
import ru.pelraro.data.cmd.server.LoadFilterCommand;
import ru.pelraro.data.cmd.server.LoadFiltersCommand;
import ru.pelraro.data.cmd.server.LoadFoldersCommand;
import ru.pelraro.data.cmd.server.LoadMessageContentCommand;
import ru.pelraro.data.cmd.server.LoadMessagesCommand;
import ru.pelraro.data.cmd.server.LoadProfileCommand;
import ru.pelraro.data.cmd.server.LoadPushFiltersCommand;
import ru.pelraro.data.cmd.server.PhoneCommand;
import ru.pelraro.data.cmd.server.SaveFilterCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.data.cmd.server.TerminateSessionsCommand;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailBoxFolderLogin;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.CalcImageAttachSizes;
import ru.pelraro.logic.cmd.CancelAttachMoneyCmd;
import ru.pelraro.logic.cmd.DebugInfoCmd;
import ru.pelraro.imageloader.ImageLoader;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.cmd.CommandChain;
import ru.pelraro.logic.cmd.attachments.UploadAttachments;
import ru.pelraro.logic.cmd.sendmessage.EnqueueMessageCmd;
import ru.pelraro.logic.cmd.sendmessage.LoadQueuedMessageCmd;
import ru.pelraro.logic.cmd.sendmessage.UpdateQueuedMessageCmd;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.ChangeAvatarError;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.Features;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.RequestError;
import ru.pelraro.logic.pushfilters.FilterAccessor;
import ru.pelraro.logic.pushfilters.OnFiltersLoadedListener;
import ru.pelraro.logic.pushfilters.PushFilterEditor;
import ru.pelraro.logic.pushfilters.PushFilterItem;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandListener;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.network.NetworkCommandStatus;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.fragments.mailbox.FilterParameters;
import ru.pelraro.ui.fragments.settings.pin.AccountManagerPinStorage;
import ru.pelraro.ui.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.ui.fragments.settings.pin.PinCode;
import ru.pelraro.utils.Locator;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.SelectionEditorFactory;
import ru.pelraro.data.cmd.server.DeleteAccountCommand;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import ru.pelraro.data.cmd.server.LoadAttachCommand;
import ru.pelraro.data.cmd.server.SaveToCloudCommand;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.navigation.CloudRouter;
import ru.pelraro.util.DirectoryRepository;
/**
 * The application's DataManager. Server work runs on the command executors; its results, and the
 * notices to the listeners and observers, come on the main thread.
 */
public class CommonDataManager implements DataManager {
    /**
     * Default-preferences key that holds the chosen login. getActiveLogin ignores it once the
     * account it names is gone, and both logout and signOutAll remove it.
     */
    private static final String PREF_ACTIVE_ACCOUNT = "active_account";

    /**
     * This is always the application context, because the constructor narrows whatever it is
     * given. The manager, kept by the application, therefore holds no activity, and getApplication
     * can cast it.
     */
    private final Context context;
    private final Caches caches;
    /**
     * Copy-on-write lists let a listener add or remove itself while being notified. Each notifying
     * loop walks a snapshot, so a listener added during a notice is first called on the next one.
     */
    private final List<AccountListener> accountListeners = new CopyOnWriteArrayList<>();
    private final List<FolderListener> folderListeners = new CopyOnWriteArrayList<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * The folder the screens are showing. It is kept only in memory and is reset to INBOX whenever
     * the active account changes. editMessages reloads the messages of this folder after an edit.
     */
    private long currentFolderId = MailBoxFolder.INBOX;
    /**
     * pinStorage and pushFilterEditor are created lazily by their synchronized getters, so threads
     * racing on first use all get the same instance.
     */
    private AccountManagerPinStorage pinStorage;
    private PushFilterEditor pushFilterEditor;

    public CommonDataManager(Context context) {
        this.context = context.getApplicationContext();
        // Caches is built from the narrowed application context, not from the context that was
        // passed in.
        caches = new Caches(this.context);
    }

    public Application getApplication() {
        // The cast holds because the constructor stored getApplicationContext.
        return (Application) context;
    }

    public static CommonDataManager from(Context context) {
        // Returns the instance the application owns. Constructing another manager would give it
        // separate listener lists and a separate current folder.
        return MailApplication.from(context).getDataManager();
    }

    @Override
    public List<MailboxProfile> getMailboxProfiles() {
        // Rebuilt from the account manager on every call and never cached. The order is the order
        // in which the account manager returns the accounts, and getActiveLogin and getNextProfile
        // depend on it.
        List<MailboxProfile> profiles = new ArrayList<>();
        AccountManagerWrapper accountManager = MailApplication.from(context).getAccountManagerWrapper();
        for (Account account : accountManager.getAccountsByType("park.exchange.client.app")) {
            // The profile's type comes from the account's "type" user data. Boolean.parseBoolean
            // reads a missing or unexpected flag value as false, so an account without the flag
            // allows processing.
            MailboxProfile profile = new MailboxProfile(account.name, accountManager.getUserData(account, "type"));
            profile.setDenyPersonalDataProcessing(Boolean.parseBoolean(accountManager.getUserData(account, "deny_personal_data_processing")));
            profiles.add(profile);
        }
        return profiles;
    }

    @Override
    public MailboxProfile getMailboxProfile(String login) {
        // A linear, case-sensitive search by exact login. It returns null when no account matches,
        // and also when login is null, because equals(null) is false.
        for (MailboxProfile profile : getMailboxProfiles()) {
            if (profile.getLogin().equals(login)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * The login of the active account, the first profile while none is chosen (or the chosen one is
     * gone); null with no account.
     */
    @Nullable
    public String getActiveLogin() {
        // The stored choice is used only while its account still exists. For example, if the
        // stored login was removed outside logout, the lookup returns null and the fallback below
        // is used.
        String chosen = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE_ACCOUNT, null);
        if (chosen != null && getMailboxProfile(chosen) != null) {
            return chosen;
        }
        List<MailboxProfile> profiles = getMailboxProfiles();
        // Fallback when there is no valid stored choice: the first account in account-manager
        // order. For example, accounts [a, b] with nothing stored give a, and no accounts give
        // null.
        return profiles.isEmpty() ? null : profiles.get(0).getLogin();
    }

    /**
     * The account after the active one; null when the active one is the last.
     */
    @Nullable
    public MailboxProfile getNextProfile() {
        // getMailboxProfiles and getActiveLogin each query the account manager again, so the list
        // and the active login are read separately.
        List<MailboxProfile> profiles = getMailboxProfiles();
        String active = getActiveLogin();
        // The loop stops one before the end, so the last account never has a successor. With [a,
        // b, c]: an active a returns b, an active c returns null, and a single account never
        // enters the loop.
        for (int i = 0; i < profiles.size() - 1; i++) {
            if (profiles.get(i).getLogin().equals(active)) {
                return profiles.get(i + 1);
            }
        }
        return null;
    }

    @Override
    public void setLicenseAgreementShown(boolean shown) {
        // apply writes in the background, but the SharedPreferences in memory already hold the
        // value, so isLicenseAgreementShown reads it at once.
        getPreferences().edit().putBoolean("license_agreement_shown", shown).apply();
    }

    public boolean isLicenseAgreementShown() {
        return getPreferences().getBoolean("license_agreement_shown", false);
    }

    @Override
    public void setLicenseAgreement(String agreement) {
        getPreferences().edit().putString("license_agreement", agreement).apply();
    }

    @Override
    public void setNewslettersEnabled(boolean enabled) {
        getPreferences().edit().putBoolean("newsletters_enabled", enabled).apply();
    }

    /**
     * The one PIN storage of the app, made on first use.
     */
    public synchronized AccountManagerPinStorage getPinStorage() {
        // Synchronized because checkPin and savePin reach here from the "pin" executor while other
        // callers may be on the main thread.
        if (pinStorage == null) {
            pinStorage = new AccountManagerPinStorage(context);
        }
        return pinStorage;
    }

    @Override
    public void checkPin(final PinCode pin, final Callback<CheckPinCallback> callback) {
        // The check runs on the single-command executor named "pin", which savePin also uses. The
        // status is then posted to the main thread before the callback sees it.
        ArbiterProvider.getArbiter(context).getSingleCommandExecutor("pin").execute(() -> {
            // The status is final so the main-thread lambda below can capture it.
            final CheckPinStatus status = getPinStorage().checkPin(pin);
            MailboxCommandHost.mainThread().execute(() -> callback.handle(cb -> cb.onPinChecked(status)));
        });
    }

    @Override
    public void savePin(final PinCode pin, final Callback<UserDataCallback> callback) {
        ArbiterProvider.getArbiter(context).getSingleCommandExecutor("pin").execute(() -> {
            // Saving blocks only the pin executor. The callback hears onCompleted on the main
            // thread after savePin returns, and no failure outcome is reported.
            getPinStorage().savePin(pin);
            MailboxCommandHost.mainThread().execute(() -> callback.handle(UserDataCallback::onCompleted));
        });
    }

    /**
     * Whether the signed-in account with this login may do what the request names.
     */
    public boolean checkAccess(String login, AccessRequest request) {
        // Wraps the login's profile in a new MailboxContextFactory on each call, and isAccessible
        // gives the answer. An unknown login passes a null profile.
        return new MailboxContextFactory(getMailboxProfile(login)).isAccessible(request, context);
    }

    /**
     * The one push filter editor of the app; its changes reach the observers.
     */
    public synchronized PushFilterEditor getPushFilterEditor() {
        if (pushFilterEditor == null) {
            // The editor is handed notifyObservers as a method reference, so every change it
            // reports reaches this manager's observers.
            pushFilterEditor = new PushFilterEditor(context, this::notifyObservers);
        }
        return pushFilterEditor;
    }

    /**
     * The accounts' push filters from the local table.
     */
    public FilterAccessor getPushFilters() {
        try {
            // Rows come back in insertion order (_id ascending). A database failure is rethrown as
            // an unchecked IllegalStateException, which callers don't have to catch.
            return new FilterAccessor(MailContentProvider.getDao(context, PushFilterItem.class)
                    .queryBuilder().orderBy("_id", true).query());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Loads every account's push filters from the server into the local table; the listener gets
     * them all, or hears of the first account whose loading failed.
     */
    public void loadPushFilters(final OnFiltersLoadedListener listener) {
        // A single chain carries one LoadPushFiltersCommand per account, in account order. With no
        // accounts the chain is empty.
        CommandChain chain = new CommandChain(context, getContentDataManager(), LoadPushFiltersCommand.class);
        for (MailboxProfile profile : getMailboxProfiles()) {
            chain.addCommand(new LoadPushFiltersCommand(context,
                    new ServerCommandEmailParams(new MailboxContextFactory(profile))));
        }
        // Only the chain's final status reaches this Result, on the main thread.
        run(chain, new Result<Object>() {
            @Override
            public void onDone(Object status) {
                // A null status counts as success. In both success cases the listener gets a fresh
                // read of the local table, not the server's data.
                if (status == null || ServerCommand.statusOK(status)) {
                    listener.onFiltersLoaded(getPushFilters());
                } else {
                    // A non-OK status goes down the same path as an exception, so the listener
                    // only ever hears onFiltersLoadingFailed.
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                listener.onFiltersLoadingFailed();
            }
        });
    }

    /**
     * True once every account's newsletters consent is on the server.
     */
    @Override
    public boolean isNewslettersAnswered() {
        // An empty account list returns true. Otherwise the result is true only if every account
        // has its own consent_asked_ flag set.
        for (MailboxProfile profile : getMailboxProfiles()) {
            // The key is per login, for example "consent_asked_" + login, as written by
            // setConsentAsked. An account with no entry counts as not asked.
            if (!getPreferences().getBoolean("consent_asked_" + profile.getLogin(), false)) {
                return false;
            }
        }
        return true;
    }

    public void setConsentAsked(String login, boolean asked) {
        getPreferences().edit().putBoolean("consent_asked_" + login, asked).apply();
    }

    /**
     * Newsletters go to the app's own mail accounts on the phone, not to accounts signed in by SMS.
     */
    public boolean isNewslettersSupported(MailboxProfile profile) {
        // Both conditions must hold: the profile is still valid in the account manager and it is
        // of the DEFAULT authenticator type.
        return profile.isValid(MailApplication.from(context).getAccountManagerWrapper())
                && profile.getType() == Authenticator.Type.DEFAULT;
    }

    /**
     * The account's newsletters consent; the one given at sign-up until the account has its own.
     */
    public boolean getNewslettersState(String login) {
        // The per-login key wins. Without it, the global "newsletters_enabled" (from
        // setNewslettersEnabled) is used, and false when neither is set. For example, with the
        // login never set and the global value true, the result is true.
        return getPreferences().getBoolean("newsletters_" + login,
                getPreferences().getBoolean("newsletters_enabled", false));
    }

    public void setNewslettersConsent(String login, boolean consent) {
        getPreferences().edit().putBoolean("newsletters_" + login, consent).apply();
    }

    public void enableNewsletters(MailboxContextFactory mailbox, boolean enabled) {
        // Stores the flag locally only; nothing is sent to the server here.
        setNewslettersConsent(mailbox.getProfile().getLogin(), enabled);
    }

    /**
     * Whether the account's newsletters consent was sent to the server.
     */
    public boolean isNewslettersStateSaved(String login) {
        // Read with a default of false, so an account that was never saved reads as not sent.
        return getPreferences().getBoolean("newsletters_saved_" + login, false);
    }

    public void setNewslettersStateSaved(String login, boolean saved) {
        getPreferences().edit().putBoolean("newsletters_saved_" + login, saved).apply();
    }

    /**
     * Sends the account's newsletters consent to the server.
     */
    public void saveNewslettersState(AccessHandler handler, String login, boolean consent,
                                     final Callback<ConsentCallback> callback) throws AccessibilityException {
        // The account is the one for the given login, not the active one. checkAuthorization
        // throws before the command exists when authorization doesn't hold.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        // Sends the boolean as "consent" to the newsletters-consent path. Local flags are left
        // alone here; setReceiveNewsletters records the consent once this succeeds.
        run(new AccountFlagCommand(context, new AccountFlagCommand.Params(mailbox, "api/v1/newsletters/consent", "consent", consent)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(ConsentCallback::onSuccess);
                } else {
                    // Any status other than OK goes to the error branch, so the callback only sees
                    // onSuccess or onError.
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(ConsentCallback::onError);
            }
        });
    }

    /**
     * The app's own mail accounts accept the license agreement; accounts signed in by SMS do not.
     */
    public boolean isAgreementRequired(MailboxProfile profile) {
        // Only the type is checked here, unlike isNewslettersSupported, which also requires a
        // valid account.
        return profile.getType() == Authenticator.Type.DEFAULT;
    }

    public boolean isAgreementAccepted(String login) {
        // Read per login with a default of false, so new accounts start without an accepted
        // agreement.
        return getPreferences().getBoolean("agreement_accepted_" + login, false);
    }

    public void setAgreementAccepted(MailboxContextFactory mailbox, boolean accepted) {
        // The flag is keyed by the wrapped profile's login, so mailbox must carry a profile.
        getPreferences().edit().putBoolean("agreement_accepted_" + mailbox.getProfile().getLogin(), accepted).apply();
    }

    /**
     * The agreement changed: no account has accepted the new one yet.
     */
    public void onAgreementChanged() {
        // Clears the flag for the accounts present now. Accounts added later are already false
        // through the default in isAgreementAccepted.
        for (MailboxProfile profile : getMailboxProfiles()) {
            setAgreementAccepted(new MailboxContextFactory(profile), false);
        }
    }

    /**
     * When the user accepted the changed privacy agreement.
     */
    public void setPrivacyAgreementDate(Date date) {
        // Stored as epoch milliseconds through getTime.
        getPreferences().edit().putLong("privacy_agreement_date", date.getTime()).apply();
    }

    /**
     * The queued mail that waited longer than the configuration allows, held back from sending.
     */
    public ObservableCommand<List<SendMessagePersistParamsImpl>> getOutdatedSendingMails() {
        // The time limit is read from the current configuration on every call, and the command
        // selects mail older than that limit.
        return SendMailService.selectOutdatedMails(context,
                ConfigProvider.from(context).getConfiguration().getOutdatedMailTimeLimit());
    }

    private SharedPreferences getPreferences() {
        // The same default preferences file that holds the active-account key and all the
        // per-login flags.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void signOut(LogoutListener listener) {
        logout(getContentDataManager().getProfile(), listener);
    }

    @Override
    public void logout(MailboxProfile profile, LogoutListener listener) {
        // Removes the system account with the login and the app's account type, then clears the
        // stored choice and tells the listener on this thread.
        MailApplication.from(context).getAccountManagerWrapper()
                .removeAccount(new Account(profile.getLogin(), "park.exchange.client.app"));
        // The stored choice is dropped even when another account was the active one.
        // getActiveLogin then falls back to the first remaining account, and no AccountListener is
        // notified.
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(PREF_ACTIVE_ACCOUNT).apply();
        listener.onLogout(profile);
    }

    /**
     * Signs every account out, as a forgotten PIN asks; the PIN goes with the accounts.
     */
    public void signOutAll() {
        AccountManagerWrapper accounts = MailApplication.from(context).getAccountManagerWrapper();
        // Removes every account of the app's type one by one, without notifying listeners or
        // observers.
        for (Account account : accounts.getAccountsByType("park.exchange.client.app")) {
            accounts.removeAccount(account);
        }
        // With every account gone, getActiveLogin returns null from here on.
        getPreferences().edit().remove(PREF_ACTIVE_ACCOUNT).apply();
    }

    @Override
    public MailboxContextFactory getContentDataManager() {
        // A new wrapper on each call, around the profile of getActiveLogin. With no accounts that
        // profile is null, which AccessChecker and checkNewMailAccess test for.
        return new MailboxContextFactory(getMailboxProfile(getActiveLogin()));
    }

    @Override
    public void setActiveProfile(MailboxProfile profile) {
        // Choosing the login that is already active does nothing: nothing is written, nothing is
        // reset and no one is notified.
        if (!profile.getLogin().equals(getActiveLogin())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_ACTIVE_ACCOUNT, profile.getLogin()).apply();
            // The folder is reset before the listeners run, so any of them that reads
            // getCurrentFolderId already sees INBOX.
            currentFolderId = MailBoxFolder.INBOX;
            // Notices go in a fixed order: account listeners first, then folder listeners, then
            // observers.
            for (AccountListener listener : accountListeners) {
                listener.onActiveAccountChanged(profile);
            }
            for (FolderListener listener : folderListeners) {
                listener.onFolderReset();
            }
            notifyObservers();
        }
    }

    @Override
    public long getCurrentFolderId() {
        return currentFolderId;
    }

    @Override
    public void setCurrentFolderId(long folderId) {
        // Setting the same id again is a no-op and notifies no one.
        if (folderId != currentFolderId) {
            currentFolderId = folderId;
            notifyObservers();
        }
    }

    @Override
    public void addAccountListener(AccountListener listener) {
        accountListeners.add(listener);
    }

    @Override
    public void removeAccountListener(AccountListener listener) {
        accountListeners.remove(listener);
    }

    @Override
    public void addFolderListener(FolderListener listener) {
        folderListeners.add(listener);
    }

    @Override
    public void removeFolderListener(FolderListener listener) {
        folderListeners.remove(listener);
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    public void notifyObservers() {
        // Runs on the caller's thread. The server-result paths in this class call it from
        // main-thread callbacks.
        for (Observer observer : observers) {
            observer.onDataChanged();
        }
    }

    /**
     * The active account's folders from the local table, in the server's order.
     */
    public List<MailBoxFolder> getFolders() {
        // With no account, String.valueOf turns the null login into the text "null", and that text
        // becomes the account key of the query.
        return getFolders(String.valueOf(getActiveLogin()));
    }

    /**
     * The account's folders from the local table, in the server's order.
     */
    public List<MailBoxFolder> getFolders(String account) {
        try {
            // Ordered by the local "id" column ascending. A SQLException becomes an
            // IllegalStateException.
            return MailContentProvider.getFoldersDao(context).queryBuilder().orderBy("id", true)
                    .where().eq("account", account).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The active account's folder with this server id from the local table; null when it has none.
     */
    @Nullable
    public MailBoxFolder getFolder(AccessHandler handler, long folderId) {
        try {
            // Both the account and _id must match, so a folder with the same server id in another
            // account isn't returned. queryForFirst gives null when no row matches.
            return MailContentProvider.getFoldersDao(context).queryBuilder().where()
                    .eq("account", String.valueOf(getActiveLogin())).and().eq("_id", folderId).queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The messages of the active account's folder from the local table, newest first.
     */
    public List<MailMessage> getMessages(long folderId) {
        // The Outbox id is answered from the send queue instead of the mail table.
        if (MailBoxFolder.isOutbox(folderId)) {
            return getOutboxMessages();
        }
        try {
            // Ordered by "date" descending, so the newest comes first, and filtered by both the
            // active account and the folder column mFolder.
            return MailContentProvider.getMailsDao(context).queryBuilder().orderBy("date", false)
                    .where().eq("account", String.valueOf(getActiveLogin())).and().eq("mFolder", folderId).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The Outbox is the send queue on the phone: the active account's queued mail, newest first,
     * each by its row id, under its recipients.
     */
    private List<MailMessage> getOutboxMessages() {
        List<MailMessage> messages = new ArrayList<>();
        try {
            // Queue rows with the active login, in descending id order, so the most recently
            // queued mail comes first.
            for (SendMessagePersistParamsImpl mail : MailContentProvider.<SendMessagePersistParamsImpl, Long>getDao(context, SendMessagePersistParamsImpl.class)
                    .queryBuilder().orderBy("id", false).where().eq("login", String.valueOf(getActiveLogin())).query()) {
                // The queue row id, as text, becomes the message id, and the recipients take the
                // place of the sender. The folder is fixed to OUTBOX, so a list built from this
                // goes through the same code as server folders.
                messages.add(new MailMessage(mail.getLogin(), String.valueOf(mail.getId()), MailBoxFolder.OUTBOX, mail.getTo(),
                        mail.getSubject(), mail.getPlainText(), mail.getDate(), false));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return messages;
    }

    @Override
    public void refreshFolders(AccessHandler handler, final Callback<RefreshCallback> callback) throws AccessibilityException {
        // The authorization check throws before the name is read or any command is built.
        final MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        ServerCommandEmailParams params = new ServerCommandEmailParams(mailbox);
        // The name is captured before the chain runs so that it can be compared afterwards. For
        // example, "Ann Lee" before and "Ann Smith" after means listeners hear onAccountUpdated.
        final String nameBefore = getProfileName(mailbox.getProfile());
        // The profile is loaded first and the folder list after it, in a single chain. Its outcome
        // reaches the Result below.
        CommandChain chain = new CommandChain(context, mailbox, LoadFoldersCommand.class);
        chain.addCommand(new LoadProfileCommand(context, params));
        chain.addCommand(new LoadFoldersCommand(context, params));
        run(chain, new Result<Object>() {
            @Override
            public void onDone(Object status) {
                // The name comparison runs only on success, when LoadProfileCommand has stored the
                // new names.
                if (ServerCommand.statusOK(status)) {
                    // Only a profile whose name the server changed is an updated account.
                    if (!nameBefore.equals(getProfileName(mailbox.getProfile()))) {
                        for (AccountListener listener : accountListeners) {
                            listener.onAccountUpdated(mailbox.getProfile());
                        }
                    }
                    // Observers are told before the callback, so anything they refresh is current
                    // by the time the caller hears onRefreshed.
                    notifyObservers();
                    callback.handle(RefreshCallback::onRefreshed);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(RefreshCallback::onError);
            }
        });
    }

    @Override
    public void refreshMessages(final AccessHandler handler, final long folderId, final Callback<RefreshCallback> callback) throws AccessibilityException {
        if (MailBoxFolder.isOutbox(folderId)) {
            // the Outbox is on the phone: nothing to ask the server
            callback.handle(RefreshCallback::onRefreshed);
            return;
        }
        // The folder is fetched for the active account, and the authorization check may throw
        // before the command starts.
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        run(new LoadMessagesCommand(context, new LoadMessagesCommand.Params(mailbox, folderId)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                // On success the observers are notified and the callback hears onRefreshed.
                if (ServerCommand.statusOK(status)) {
                    notifyObservers();
                    callback.handle(RefreshCallback::onRefreshed);
                } else if (isAnswered(status, 403) && getFolder(handler, folderId) != null) {
                    handler.onFolderAccessDenied(getFolder(handler, folderId));
                } else if (isAnswered(status, 404)) {
                    // A 404 is reported to the handler by id, without a local lookup.
                    handler.onFolderNotFound(folderId);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(RefreshCallback::onError);
            }
        });
    }

    @Override
    public void loadMessageContent(AccessHandler handler, String messageId, final Callback<MessageContentCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // Loads the content of one message of the active account. The message id is passed to the
        // command unchanged.
        run(new LoadMessageContentCommand(context, new LoadMessageContentCommand.Params(mailbox, messageId)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    notifyObservers();
                    // Observers are notified before the callback, which gets the status data cast
                    // to MailMessageContent.
                    callback.handle(cb -> cb.onContentLoaded((MailMessageContent) status.getData()));
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(MessageContentCallback::onError);
            }
        });
    }

    @Override
    public void createFolder(AccessHandler handler, MailBoxFolder folder, final Callback<CreateFolderCallback> callback) throws AccessibilityException {
        editFolder(handler, EditFolderCommand.Params.CREATE, folder, new FolderResult() {
            @Override
            void onDone(int code, String error) {
                // Only 200 counts as created. The server's message is dropped, so every other
                // code, including 0 for no answer, is onError.
                callback.handle(code == 200 ? CreateFolderCallback::onCreated : CreateFolderCallback::onError);
            }
        });
    }

    @Override
    public void renameFolder(AccessHandler handler, MailBoxFolder folder, final Callback<RenameFolderCallback> callback) throws AccessibilityException {
        editFolder(handler, EditFolderCommand.Params.RENAME, folder, new FolderResult() {
            @Override
            void onDone(int code, final String error) {
                // Three outcomes: 200 is success, 404 is not found with the server's message, and
                // anything else, including 0, is an error whose message may be null.
                callback.handle(code == 200 ? RenameFolderCallback::onSuccess
                        : code == 404 ? cb -> cb.onNotFound(error) : cb -> cb.onError(error));
            }
        });
    }

    @Override
    public void deleteFolder(AccessHandler handler, MailBoxFolder folder, final Callback<DeleteFolderCallback> callback) throws AccessibilityException {
        editFolder(handler, EditFolderCommand.Params.DELETE, folder, new FolderResult() {
            @Override
            void onDone(int code, final String error) {
                // The same mapping as rename: a 404 means the folder no longer exists on the
                // server.
                callback.handle(code == 200 ? DeleteFolderCallback::onSuccess
                        : code == 404 ? cb -> cb.onFolderNotExist(error) : cb -> cb.onError(error));
            }
        });
    }

    @Override
    public void cleanFolder(AccessHandler handler, MailBoxFolder folder, final Callback<CleanFolderCallback> callback) throws AccessibilityException {
        editFolder(handler, EditFolderCommand.Params.CLEAR, folder, new FolderResult() {
            @Override
            void onDone(int code, String error) {
                // As with create, only 200 succeeds and the server's message is not passed on.
                callback.handle(code == 200 ? CleanFolderCallback::onCleaned : CleanFolderCallback::onError);
            }
        });
    }

    /**
     * Runs the folder's change and reloads the folder list; a folder the server finds locked (403)
     * goes to the handler, any other outcome to the result with its HTTP code (0 for no answer)
     * and the server's message.
     */
    private void editFolder(final AccessHandler handler, String action, final MailBoxFolder folder, final FolderResult result) throws AccessibilityException {
        // The edit is always made in the active account, whichever account the folder came from.
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // The folder list is reloaded in the same chain, so on success observers hear of the
        // change only once the local list is up to date.
        CommandChain chain = new CommandChain(context, mailbox, EditFolderCommand.class);
        chain.addCommand(new EditFolderCommand(context, new EditFolderCommand.Params(mailbox, action, folder)));
        chain.addCommand(new LoadFoldersCommand(context, new ServerCommandEmailParams(mailbox)));
        run(chain, new Result<Object>() {
            @Override
            public void onDone(Object status) {
                if (ServerCommand.statusOK(status)) {
                    notifyObservers();
                    // The chain's status isn't an HTTP answer, so 200 stands for success when the
                    // result is called.
                    result.onDone(200, null);
                    return;
                }
                // A non-OK status is cast to CommandStatus to read its data, which is an HTTP
                // Response only when the server answered.
                Object data = ((CommandStatus<?>) status).getData();
                NetworkCommand.Response response = data instanceof NetworkCommand.Response ? (NetworkCommand.Response) data : null;
                if (isAnswered(status, 403)) {
                    // A 403 goes to the handler and the result is never called.
                    handler.onFolderAccessDenied(folder);
                } else if (response == null) {
                    // Without a Response there was no answer, and 0 is reported.
                    result.onDone(0, null);
                } else {
                    try {
                        // optString gives an empty string when the JSON has no "error". A body
                        // that isn't JSON gives null through the catch below.
                        result.onDone(response.getCode(), response.getJson().optString("error"));
                    } catch (JSONException e) {
                        result.onDone(response.getCode(), null);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                // An exception is reported like no answer, as code 0 with no message.
                result.onDone(0, null);
            }
        });
    }

    /**
     * Whether the server answered with this HTTP code: it refuses a folder locked by a password with
     * 403 and one it doesn't have with 404.
     */
    private static boolean isAnswered(Object status, int code) {
        // The status is cast to CommandStatus before its data is read. Data that isn't a Response,
        // or a Response with another code, gives false.
        Object data = ((CommandStatus<?>) status).getData();
        return data instanceof NetworkCommand.Response && ((NetworkCommand.Response) data).getCode() == code;
    }

    /**
     * Sends a locked folder's password; the server taking it opens the folder for this session.
     */
    public void loginFolder(AccessHandler handler, final MailBoxFolderLogin folderLogin, final Callback<FolderLoginCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // The password travels inside folderLogin through FolderLoginCommand.Params, for the
        // active account.
        run(new FolderLoginCommandImpl(context, new FolderLoginCommand.Params(mailbox, folderLogin)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(FolderLoginCallback::onSuccess);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                // The message on failure comes from folderLogin itself, not from the server's
                // answer.
                callback.handle(cb -> cb.onError(folderLogin.getErrorMessage()));
            }
        });
    }

    /**
     * Reduces a folder edit's outcome to a code and a message, so each public folder method only
     * has to map codes to its own callback.
     */
    private abstract static class FolderResult {
        abstract void onDone(int code, String error);
    }

    /**
     * The account's filters from the local table.
     */
    public List<Filter> getFilters(String account) {
        // Reads the local tables through the command's static query. There is no server call and
        // no authorization check.
        return LoadFiltersCommand.query(context, account);
    }

    /**
     * Loads the account's filters from the server into the local tables.
     */
    public void loadFilters(AccessHandler handler, String account, final Callback<FiltersCallback> callback) throws AccessibilityException {
        // Uses the profile of the given account, which need not be the active one.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account));
        handler.checkAuthorization(mailbox);
        run(new LoadFiltersCommand(context, new ServerCommandEmailParams(mailbox)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    // The status data is cast to a filter list without a type check.
                    callback.handle(cb -> cb.onFiltersLoaded((List<Filter>) status.getData()));
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(FiltersCallback::onError);
            }
        });
    }

    /**
     * Brings the account's data that the settings show (its filters) up to date from the server.
     */
    public void requestUserData(AccessHandler handler, String account, final Callback<UserDataCallback> callback) throws AccessibilityException {
        // Both the success and the failure of loading end in onCompleted; the outcome of the
        // filters isn't passed on.
        loadFilters(handler, account, new Callback<FiltersCallback>() {
            @Override
            public void handle(CallbackInvoker<FiltersCallback> invoker) {
                callback.handle(UserDataCallback::onCompleted);
            }
        });
    }

    @Override
    public void deleteFilters(AccessHandler handler, final Callback<DeleteFiltersCallback> callback, String account, String... filterIds) throws AccessibilityException {
        // Every id in filterIds goes into a single command. With no ids the command still runs
        // with an empty list.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account));
        handler.checkAuthorization(mailbox);
        run(new DeleteFiltersCommand(context, new DeleteFiltersCommand.Params(mailbox, filterIds)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(DeleteFiltersCallback::onSuccess);
                } else {
                    // On failure the message is the simple class name of the status, not the
                    // server's message.
                    callback.handle(cb -> cb.onError(status.getClass().getSimpleName()));
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(cb -> cb.onError(String.valueOf(e)));
            }
        });
    }

    /**
     * Loads the account's filter with this server id from the server into the local tables.
     */
    public void loadFilter(String id, String account, final Callback<FilterLoadCallback> callback) {
        // Runs without an AccessHandler, straight through run, for the given account.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account));
        run(new LoadFilterCommand(context, new LoadFilterCommand.Params(mailbox, id)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(cb -> cb.onLoaded((Filter) status.getData()));
                } else if (status.getData() instanceof NetworkCommand.Response
                        && ((NetworkCommand.Response) status.getData()).getCode() == 404) {
                    // A 404 is a normal outcome: the callback gets onLoaded(null), meaning the
                    // filter no longer exists on the server.
                    callback.handle(cb -> cb.onLoaded(null));
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(FilterLoadCallback::onError);
            }
        });
    }

    /**
     * Creates the filter on the server.
     */
    public void createFilter(String account, AccessHandler handler, FilterParameters parameters, final Callback<FilterCreateCallback> callback) throws AccessibilityException {
        // A null filterId makes this a create; updateFilter passes the real id to the same helper.
        saveFilter(account, handler, parameters, null, new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                // exist is computed before the branch, so the senders left out are reported both
                // on success and on a refusal.
                final List<String> exist = alreadyExists(status);
                if (ServerCommand.statusOK(status)) {
                    callback.handle(cb -> cb.onFilterCreated(exist));
                } else {
                    callback.handle(cb -> cb.onFilterCreateFailed(exist, status.getClass().getSimpleName()));
                }
            }

            @Override
            public void onError(Exception e) {
                // An exception carries no senders, so exist is null, and the message is the
                // exception's text.
                callback.handle(cb -> cb.onFilterCreateFailed(null, String.valueOf(e)));
            }
        });
    }

    /**
     * Changes the filter with this server id on the server.
     */
    public void updateFilter(String account, AccessHandler handler, FilterParameters parameters, final String filterId, final Callback<FilterUpdateCallback> callback) throws AccessibilityException {
        saveFilter(account, handler, parameters, filterId, new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                final List<String> exist = alreadyExists(status);
                if (ServerCommand.statusOK(status)) {
                    // The callback gets back the filterId it was given, alongside the senders left
                    // out.
                    callback.handle(cb -> cb.onFilterUpdated(exist, filterId));
                } else {
                    callback.handle(cb -> cb.onFilterUpdateFailed(exist, status.getClass().getSimpleName()));
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(cb -> cb.onFilterUpdateFailed(null, String.valueOf(e)));
            }
        });
    }

    private void saveFilter(String account, AccessHandler handler, FilterParameters parameters, String filterId, Result<CommandStatus<?>> result) throws AccessibilityException {
        // Authorization is checked for the given account's profile before the command is built,
        // and both callers rely on that throw.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account));
        handler.checkAuthorization(mailbox);
        run(new SaveFilterCommand(context, new SaveFilterCommand.Params(mailbox, parameters, filterId)), result);
    }

    /**
     * The senders the server left out as another filter's: from the saved filter, or from a
     * refusal's answer; null for any other failure.
     */
    private static List<String> alreadyExists(CommandStatus<?> status) {
        // On success the list comes from the command's Result.
        if (ServerCommand.statusOK(status)) {
            return ((SaveFilterCommand.Result) status.getData()).alreadyExists;
        }
        try {
            // On a refusal the list is parsed from the HTTP answer. Data that isn't a Response, or
            // an unreadable body, gives null.
            return status.getData() instanceof NetworkCommand.Response
                    ? SaveFilterCommand.alreadyExists((NetworkCommand.Response) status.getData()) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Ends the account's sessions on the server but this phone's own.
     */
    public void terminateOtherSessions(AccessHandler handler, String account, final Callback<TerminateSessionsCallback> callback) throws AccessibilityException {
        // The sessions ended belong to the given account, not necessarily the active one.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(account));
        handler.checkAuthorization(mailbox);
        run(new TerminateSessionsCommand(context, new ServerCommandEmailParams(mailbox)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                // Only an OK status reports onTerminated; every other outcome is onError.
                if (ServerCommand.statusOK(status)) {
                    callback.handle(TerminateSessionsCallback::onTerminated);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(TerminateSessionsCallback::onError);
            }
        });
    }

    /**
     * Runs a share command of the active account (the screen supplies it); the callback hears
     * whether the server took it. Cancelling stops waiting for the answer.
     */
    public Cancellable executeShareCommand(AccessHandler handler, BaseCommand<?, ?> command, final Callback<ShareResultHandler> callback) throws AccessibilityException {
        // Only authorization is checked. The command is started directly on the arbiter, not
        // through run, so that the running command can be kept and cancelled.
        handler.checkAuthorization(getContentDataManager());
        final ObservableCommand<?> running = command.execute(ArbiterProvider.getArbiter(context));
        running.observe(MailboxCommandHost.mainThread(), new Result<Object>() {
            @Override
            public void onDone(Object status) {
                // Any status other than OK becomes onError; the server's message isn't passed on.
                callback.handle(ServerCommand.statusOK(status) ? ShareResultHandler::onSuccess : ShareResultHandler::onError);
            }

            @Override
            public void onError(Exception e) {
                callback.handle(ShareResultHandler::onError);
            }
        });
        return new Cancellable() {
            @Override
            public void cancel() {
                // cancel(true) goes to the running command. Result.onCancelled is empty, so the
                // callback hears nothing after a cancel.
                running.cancel(true);
            }
        };
    }

    /**
     * Downloads attachments of the active account's message into the folder (the app's own one
     * for the message when null), one after another. The callback gets the files by attachment
     * URI, or hears that the message is gone from the server, or of another failure; a cancelled
     * download tells no one. from names the screen the attachments were opened from.
     */
    public Cancellable loadAttachments(AccessHandler handler, List<AttachInformation> attaches, String from, String mailId,
                                       File targetDir, ProgressDetachable<?, LoadAttachCommand.Progress> progress,
                                       final Callback<LoadAttachCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // When targetDir is null, the directory is chosen by the active login and the mail id, so
        // each message's attachments go to a directory of their own.
        File dir = targetDir != null ? targetDir
                : DirectoryRepository.from(context).getAttachesDir(mailbox.getProfile().getLogin(), mailId);
        // The commands are kept in request order so that, on success, each attachment's file can
        // be read from its own command's result.
        final List<LoadAttachCommand> commands = new ArrayList<>();
        CommandChain chain = new CommandChain(context, mailbox, LoadAttachCommand.class);
        for (AttachInformation attach : attaches) {
            // All commands share the same directory and the same progress object, so progress from
            // every attachment reaches one target.
            LoadAttachCommand command = new LoadAttachCommand(context, new LoadAttachCommand.Params(mailbox, mailId, attach, dir, progress));
            commands.add(command);
            chain.addCommand(command);
        }
        final ObservableCommand<Object> running = chain.execute(ArbiterProvider.getArbiter(context));
        running.observe(MailboxCommandHost.mainThread(), new Result<Object>() {
            @Override
            public void onDone(Object status) {
                if (ServerCommand.statusOK(status)) {
                    final Map<String, File> files = new LinkedHashMap<>();
                    for (LoadAttachCommand command : commands) {
                        // The map is keyed by attachment URI in request order. If two attachments
                        // share a URI only one entry remains, holding the later file.
                        files.put(command.getParams().getAttach().getUri(), (File) command.getResult().getData());
                    }
                    callback.handle(cb -> cb.onLoaded(files));
                } else if (((CommandStatus<?>) status).getData() instanceof NetworkCommand.Response
                        && ((NetworkCommand.Response) ((CommandStatus<?>) status).getData()).getCode() == 404) {
                    // A 404 on any download means the message is gone from the server.
                    callback.handle(LoadAttachCallback::onMailDeleted);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(LoadAttachCallback::onError);
            }
        });
        // Cancels each command and then the chain. The Result's empty onCancelled keeps the
        // callback silent.
        return () -> {
            for (LoadAttachCommand command : commands) {
                command.cancel();
            }
            running.cancel(true);
        };
    }

    /**
     * Copies the file to dest, off the main thread.
     */
    public void copyFile(final File dest, final File source, final Callback<CopyFileCallback> callback) {
        // The copy runs on the arbiter's "FILE" executor, and the callback is posted back to the
        // main thread.
        ArbiterProvider.getArbiter(context).getExecutor("FILE").execute(() -> {
            boolean copied;
            // The result of mkdirs isn't checked. If the directory can't be made, opening the
            // output stream throws an IOException, and the callback then hears onError.
            dest.getParentFile().mkdirs();
            // try-with-resources closes both streams, even when read or write throws.
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KiB blocks until read returns -1 at the end of the file. An empty
                // source gives an empty dest and still counts as copied.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                copied = true;
            } catch (IOException e) {
                // Any IOException, including a missing source, ends in onError. Bytes already
                // written to dest stay there.
                copied = false;
            }
            // Copied into a final local so the main-thread lambda can capture it.
            final boolean done = copied;
            MailboxCommandHost.mainThread().execute(() -> callback.handle(done ? cb -> cb.onCopied(dest) : CopyFileCallback::onError));
        });
    }

    /**
     * Saves attachments of one of the active account's messages to its cloud. A full cloud (507)
     * and any other failure, which a retry may mend, are told apart.
     */
    public void saveAttachmentsToCloud(AccessHandler handler, final Callback<SaveToCloudCallback> callback,
                                       Collection<Attach> attaches) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // All the given attachments go to the cloud in a single command for the active account.
        run(new SaveToCloudCommand(context, new SaveToCloudCommand.Params(mailbox, attaches)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    final SaveToCloudCommand.Result result = (SaveToCloudCommand.Result) status.getData();
                    // The Result gives what was saved and the cloud folder it went to.
                    callback.handle(cb -> cb.onSuccess(result.getSaved(), result.getFolder()));
                } else if (status.getData() instanceof NetworkCommand.Response
                        && ((NetworkCommand.Response) status.getData()).getCode() == 507) {
                    // HTTP 507 is reported as onCloudFull.
                    callback.handle(SaveToCloudCallback::onCloudFull);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                // Exceptions and every other failure end in onRetry.
                callback.handle(SaveToCloudCallback::onRetry);
            }
        });
    }

    /**
     * Whether the configuration leaves the feature on; params are what the feature's check takes.
     */
    public boolean isFeatureSupported(Features feature, Void... params) {
        // The configuration's flag is looked up by the enum constant's name, and the feature's own
        // default applies when the configuration doesn't mention it.
        return ConfigProvider.from(context).getConfiguration().isFeatureEnabled(feature.name(), feature.isEnabledByDefault());
    }

    public CloudRouter getCloudRouter() {
        // A new router on every call, built with the application context.
        return new CloudRouter(context);
    }

    /**
     * Asks the system to sync the account's content of the authority.
     */
    public void requestSync(Account account, String authority, Bundle extras) {
        // Delegates straight to ContentResolver.requestSync.
        ContentResolver.requestSync(account, authority, extras);
    }

    /**
     * Asks for a manual sync, ahead of the queue, of the current account's content of the
     * authority (the address book for the contacts one); without a current account nothing.
     */
    public void requestContactsSync(String authority) {
        // The profile is null when there is no account, and then nothing is requested.
        MailboxProfile profile = getContentDataManager().getProfile();
        if (profile != null) {
            Bundle extras = new Bundle();
            // MANUAL together with EXPEDITED asks for a sync now, ahead of the scheduled ones.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The account is rebuilt from the login and the app's account type, the same pair
            // logout removes.
            requestSync(new Account(profile.getLogin(), "park.exchange.client.app"), authority, extras);
        }
    }

    /**
     * The observer hears of the content under the accounts' root (folders, filters …).
     */
    public void registerObserver(ResourceObserver observer) {
        // notifyForDescendants is true, so a change to any URI under the folders' content URI
        // reaches the observer.
        context.getContentResolver().registerContentObserver(MailBoxFolder.CONTENT_URI, true, observer.getContentObserver());
    }

    public void unregisterObserver(ResourceObserver observer) {
        // Must be given the same ResourceObserver that was registered, so that getContentObserver
        // returns the same instance.
        context.getContentResolver().unregisterContentObserver(observer.getContentObserver());
    }

    /**
     * Whether the configuration turns the feature on; the login is the account the screen works for.
     */
    public boolean isFeatureEnabled(String login, Features feature, Context context) {
        // The configuration is read through the context that is passed in, not this manager's, by
        // the feature's name and with its own default.
        return ConfigProvider.from(context).getConfiguration().isFeatureEnabled(feature.name(), feature.isEnabledByDefault());
    }

    /**
     * A new mail needs an active account.
     */
    public void checkNewMailAccess() throws AccessibilityException {
        // A null profile means there are no accounts at all, since getActiveLogin falls back to
        // the first account.
        if (getContentDataManager().getProfile() == null) {
            throw new AccessibilityException("no account to write from");
        }
    }

    public void checkTakePhotoAccess() throws AccessibilityException {
        // Taking a photo requires the same thing as writing a mail: an account.
        checkNewMailAccess();
    }

    /**
     * Makes the scaled copies of the attachments' large images; cancelling tells the callback it
     * failed.
     */
    public Cancellable calcImageAttachSizes(List<MailAttacheEntry> attachments, final Callback<CalcImageSizesCallback> callback) {
        // The command is started immediately, and only its handle is kept for cancelling.
        final ObservableCommand<CalcImageAttachSizes.AttachScalesData> command =
                new CalcImageAttachSizes(context, attachments).execute(ArbiterProvider.getArbiter(context));
        command.observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<CalcImageAttachSizes.AttachScalesData>() {
            @Override
            public void onDone(final CalcImageAttachSizes.AttachScalesData data) {
                // On success the callback gets the scale data for the attachments.
                callback.handle(c -> c.onCalculated(data));
            }

            @Override
            public void onError(Exception e) {
                // An error goes through onCancelled, so both failure and cancellation reach the
                // callback as onFailed.
                onCancelled();
            }

            @Override
            public void onCancelled() {
                callback.handle(CalcImageSizesCallback::onFailed);
            }
        });
        // Cancelling with interruption makes onCancelled run, so the callback still hears
        // onFailed.
        return () -> command.cancel(true);
    }

    /**
     * Writes the debug information for a feedback mail to a file; cancelling tells the callback it
     * failed.
     */
    public Cancellable collectDebugInfo(final Callback<DebugInfoCallback> callback) {
        // collect builds the command, and it starts at once on the arbiter.
        final ObservableCommand<File> command = DebugInfoCmd.collect(context).execute(ArbiterProvider.getArbiter(context));
        command.observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<File>() {
            @Override
            public void onDone(final File file) {
                callback.handle(c -> c.onDebugInfoCollected(file));
            }

            @Override
            public void onError(Exception e) {
                // As with the image sizes, an error is reported as if the command had been
                // cancelled.
                onCancelled();
            }

            @Override
            public void onCancelled() {
                callback.handle(DebugInfoCallback::onDebugInfoFailed);
            }
        });
        // Cancelling ends in onDebugInfoFailed for the callback.
        return () -> command.cancel(true);
    }

    /**
     * The debug file now travels with a queued feedback mail: it is kept, and the earlier debug
     * files no queued mail attaches any more are deleted.
     */
    public void handleDebugInfoFile(File file) {
        // Both outcomes are ignored; nothing is reported back to any caller.
        run(new DebugInfoCmd.Cleanup(context, file), new Result<Integer>() {
            @Override
            public void onDone(Integer deleted) {
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    /**
     * Puts the mail on the send queue; a local file attached that is gone keeps it off.
     */
    public void sendMessage(final SendMessagePersistParamsImpl params, ProgressDetachable<?, UploadAttachments.Progress> progress, final Callback<SendMessageCallback> callback) {
        // EnqueueMessageCmd adds the mail as a new queue row, after the attachments are uploaded.
        enqueue(new EnqueueMessageCmd(context, params), params, progress, callback);
    }

    /**
     * A queued mail, to edit it; a mail no longer on the queue fails.
     */
    public void loadSendMessagePersistParams(long id, final Callback<PersistParamsCallback> callback) {
        run(new LoadQueuedMessageCmd(context, id), new Result<SendMessagePersistParamsImpl>() {
            @Override
            public void onDone(final SendMessagePersistParamsImpl mail) {
                // A null mail, meaning there is no such queue row, becomes onFailed, just like an
                // exception.
                callback.handle(c -> {
                    if (mail != null) {
                        c.onLoaded(mail);
                    } else {
                        c.onFailed();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                callback.handle(PersistParamsCallback::onFailed);
            }
        });
    }

    /**
     * Puts the edited mail on the queue in the place of the queued mail it was loaded from; a local
     * file attached that is gone keeps it off.
     */
    public void sendEditedMessage(long id, final SendMessagePersistParamsImpl params, ProgressDetachable<?, UploadAttachments.Progress> progress, final Callback<SendMessageCallback> callback) {
        // UpdateQueuedMessageCmd writes the mail into the queue row with this id instead of adding
        // a new one.
        enqueue(new UpdateQueuedMessageCmd(context, id, params), params, progress, callback);
    }

    /**
     * Uploads the mail's attachments first, the progress told as they go, so that the queued mail
     * keeps what was uploaded; an upload that failed is left to the send service to try again.
     */
    private void enqueue(final BaseCommand<?, Boolean> queue, final SendMessagePersistParamsImpl params, ProgressDetachable<?, UploadAttachments.Progress> progress, final Callback<SendMessageCallback> callback) {
        // The group holds the upload first and then the queue command. Success is judged by the
        // queue command's own Boolean result, not by the group's outcome.
        CommandGroup group = new CommandGroup();
        group.addCommand(new UploadAttachments(context, params, progress));
        group.addCommand(queue);
        run(group, new Result<Object>() {
            @Override
            public void onDone(Object result) {
                callback.handle(c -> {
                    // Boolean.TRUE.equals reads a null result, from a queue command that didn't
                    // finish, as failure, so the callback hears onAttachNotFound.
                    if (Boolean.TRUE.equals(queue.getResult())) {
                        c.onSuccess(params);
                    } else {
                        c.onAttachNotFound();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // An exception from the group is also reported as onAttachNotFound.
                callback.handle(SendMessageCallback::onAttachNotFound);
            }
        });
    }

    /**
     * Marks the money transfer (of the active account, when the table doesn't hold it) TO_CANCEL
     * and has the transfers to cancel called off on the server.
     */
    public void cancelTransaction(String transactionId, final CommandListener listener) {
        final CommandGroup cancel = new CommandGroup();
        // The transfer is marked first, with the active login for the case where its row has none.
        // The cancel command that follows then finds it among the transfers to cancel.
        cancel.addCommand(new MarkAttachMoneyToCancel(context, transactionId, getActiveLogin()));
        cancel.addCommand(new CancelAttachMoneyCmd(context));
        run(cancel, new Result<Object>() {
            @Override
            public void onDone(Object result) {
                // The listener may be null, and then the outcome is dropped.
                if (listener != null) {
                    listener.onCommandComplete(cancel);
                }
            }

            @Override
            public void onError(Exception e) {
                // An error is handled like completion: the listener gets the group and reads the
                // outcome from it.
                onDone(null);
            }
        });
    }

    private String getProfileName(MailboxProfile profile) {
        AccountManagerWrapper accountManager = MailApplication.from(context).getAccountManagerWrapper();
        Account account = new Account(profile.getLogin(), "park.exchange.client.app");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        // Missing names become empty strings. For example, "Ann" with no last name gives "Ann ",
        // and two missing names give " ". The value is only used to compare names before and after
        // a refresh.
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    private <R> void run(BaseCommand<?, R> command, Result<? super R> result) {
        // Every server call in this class that isn't cancellable goes through here: it starts on
        // the arbiter's executors and reports on the main thread.
        command.execute(ArbiterProvider.getArbiter(context)).observe(MailboxCommandHost.mainThread(), result);
    }

    /**
     * A command's outcome on the main thread; a cancelled command tells no one.
     */
    private abstract static class Result<R> implements ObservableCommand.ResultCallback<R> {
        /**
         * An empty onCancelled means every operation built on Result stays silent when it is
         * cancelled.
         */
        @Override
        public void onCancelled() {
        }
    }

    public Caches getCaches() {
        return caches;
    }

    /**
     * Loads the account's name from the server and drops its cached avatar, so that both show
     * anew; the callback hears of the end either way.
     */
    public void refreshUserData(final MailboxContextFactory mailbox, final Callback<UserDataCallback> callback) {
        // The name is stored by LoadProfileCommand itself; this code only decides what to do about
        // the avatar and the callback.
        run(new LoadProfileCommand(context, new ServerCommandEmailParams(mailbox)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    // The avatar cache is cleared only on success, so that the next display loads
                    // it again.
                    forgetAvatar(mailbox.getProfile().getLogin());
                }
                // The callback hears onCompleted on success and on failure alike.
                callback.handle(UserDataCallback::onCompleted);
            }

            @Override
            public void onError(Exception e) {
                callback.handle(UserDataCallback::onCompleted);
            }
        });
    }

    private void forgetAvatar(String login) {
        ((ImageLoader) Locator.from(context).locate(ImageLoaderRepository.class).getAvatar(login)).clearCache();
    }

    /**
     * Removes the avatars cropped before, so the crop starts with an empty folder.
     */
    public void prepareAvatarCrop() {
        // listFiles returns null when the directory is missing or unreadable, and the loop guard
        // skips that case. A failed delete is ignored.
        File[] files = CropAvatarActivity.getAvatarDir(context).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /**
     * Uploads the image file as the account's avatar; the progress goes to the handler. A refused
     * image is told by its ChangeAvatarError, no answer in time as a timeout.
     */
    public Cancellable changeAvatar(final String login, AccessHandler handler, String filePath,
                                    ProgressDetachable<?, ChangeAvatarCommand.AvatarProgress> progress,
                                    final Callback<ChangeAvatarCallback> callback) throws AccessibilityException {
        // Uses the profile of the given login, and the authorization check throws before the
        // upload is built.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        final ObservableCommand<CommandStatus<?>> upload = new ChangeAvatarCommand(context,
                new ChangeAvatarCommand.Params(mailbox, filePath), progress).execute(ArbiterProvider.getArbiter(context));
        upload.observe(MailboxCommandHost.mainThread(), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                final Object data = status.getData();
                if (ServerCommand.statusOK(status)) {
                    // The cached avatar is cleared before success is reported, so the screen's
                    // reload shows the new image.
                    forgetAvatar(login);
                    callback.handle(ChangeAvatarCallback::onSuccess);
                } else if (data instanceof SocketTimeoutException) {
                    callback.handle(cb -> cb.onTimeout(String.valueOf(data)));
                } else if (status instanceof NetworkCommandStatus.BAD_REQUEST) {
                    // The server's "error" is matched against ChangeAvatarError names. For
                    // example, an error equal to a constant's name gives that constant, while an
                    // unknown or null error gives UNKNOWN_ERROR.
                    final ChangeAvatarError error = toAvatarError(getError(data));
                    callback.handle(cb -> cb.onError(error));
                } else {
                    // Any other failure goes to onFailure with the text "null", the same as an
                    // exception.
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(cb -> cb.onFailure(String.valueOf(e)));
            }
        });
        return new Cancellable() {
            @Override
            public void cancel() {
                // Cancelling stops the upload, and the empty onCancelled keeps the callback
                // silent.
                upload.cancel(true);
            }
        };
    }

    /**
     * Uploads the avatar of an account that was just registered, with no screen's access around it;
     * the listener hears of the end and reads the outcome from the command.
     */
    public Cancellable changeAvatar(MailboxContextFactory mailbox, String filePath,
                                    ProgressDetachable<?, ChangeAvatarCommand.AvatarProgress> progress,
                                    final CommandListener listener) {
        // The command is kept so that the listener gets the same AvatarUploadCommand on success
        // and on error, and reads its status from there.
        final AvatarUploadCommand upload = new AvatarUploadCommand(context, new ChangeAvatarCommand.Params(mailbox, filePath), progress);
        final ObservableCommand<CommandStatus<?>> running = upload.execute(ArbiterProvider.getArbiter(context));
        running.observe(MailboxCommandHost.mainThread(), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                // Every outcome except cancellation calls the listener in the same way.
                listener.onCommandComplete(upload);
            }

            @Override
            public void onError(Exception e) {
                listener.onCommandComplete(upload);
            }
        });
        return new Cancellable() {
            @Override
            public void cancel() {
                running.cancel(true);
            }
        };
    }

    private static ChangeAvatarError toAvatarError(String code) {
        for (ChangeAvatarError error : ChangeAvatarError.values()) {
            // The match is exact and case-sensitive, unlike RequestError.fromCode, which ignores
            // case.
            if (error.name().equals(code)) {
                return error;
            }
        }
        return ChangeAvatarError.UNKNOWN_ERROR;
    }

    /**
     * The server's "error" of a refused request's answer; null when there was no answer.
     */
    private static String getError(Object data) {
        try {
            // optString with a null fallback gives null when the answer has no "error". A body
            // that isn't JSON also gives null.
            return data instanceof NetworkCommand.Response ? ((NetworkCommand.Response) data).getJson().optString("error", null) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Gives the account its names on the server; a refusal comes with the server's message.
     */
    public void changeName(String login, AccessHandler handler, String firstName, String lastName,
                           final Callback<ChangeNameCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        // Both names are sent in a single command for the account of the given login.
        run(new ChangeNameCommand(context, new ChangeNameCommand.Params(mailbox, firstName, lastName)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(ChangeNameCallback::onSuccess);
                } else {
                    // The message is the server's "error", or null when there was no answer or no
                    // such field.
                    callback.handle(cb -> cb.onError(getError(status.getData())));
                }
            }

            @Override
            public void onError(final Exception e) {
                callback.handle(cb -> cb.onError(String.valueOf(e)));
            }
        });
    }

    /**
     * Sends a code to the account's phone, to confirm the user owns it before a change.
     */
    public void requestPhoneCode(AccessHandler handler, String login, Callback<PhoneCodeCallback> callback) throws AccessibilityException {
        // The "code" step sends no extra fields, only an empty JSON object.
        phoneStep(handler, login, "code", new JSONObject(), new PhoneCodeResult(callback));
    }

    /**
     * Has the server call the account's phone with a new code.
     */
    public void requestPhoneCall(AccessHandler handler, String login, String regToken, Callback<PhoneCodeCallback> callback) throws AccessibilityException {
        // The "call" step passes the token from an earlier code request, so that the server calls
        // about the same request.
        phoneStep(handler, login, "call", fields("reg_token", regToken), new PhoneCodeResult(callback));
    }

    public void checkPhoneCode(AccessHandler handler, String login, String regToken, String code,
                               final Callback<PhoneConfirmCallback> callback) throws AccessibilityException {
        phoneStep(handler, login, "check", fields("reg_token", regToken, "code", code), new PhoneResult() {
            @Override
            void onAnswer(final JSONObject answer) {
                // On success the callback gets the answer's "login_id", which is an empty string
                // if it is missing.
                callback.handle(cb -> cb.onConfirmed(answer.optString("login_id")));
            }

            @Override
            void onError(final RequestError error) {
                callback.handle(cb -> cb.onError(error));
            }
        });
    }

    /**
     * Sends a code to the new number; regToken is the token the confirmed current phone gave.
     */
    public void requestChangePhone(AccessHandler handler, String login, String regToken, String phone,
                                   Callback<PhoneCodeCallback> callback) throws AccessibilityException {
        // The token proves the current phone was confirmed. The new number travels as "phone".
        phoneStep(handler, login, "change", fields("reg_token", regToken, "phone", phone), new PhoneCodeResult(callback));
    }

    public void requestNewPhoneCall(AccessHandler handler, String login, String regToken, String phone,
                                    Callback<PhoneCodeCallback> callback) throws AccessibilityException {
        // Like requestPhoneCall, but for the new number, under the "change/call" step.
        phoneStep(handler, login, "change/call", fields("reg_token", regToken, "phone", phone), new PhoneCodeResult(callback));
    }

    /**
     * The right code makes the new number the account's, on the server and in its user data.
     */
    public void checkNewPhoneCode(AccessHandler handler, final String login, String regToken, String code,
                                  final Callback<NewPhoneConfirmCallback> callback) throws AccessibilityException {
        // The last step of a change of number: the token, and the code sent to the new number.
        phoneStep(handler, login, "change/check", fields("reg_token", regToken, "code", code), new PhoneResult() {
            @Override
            void onAnswer(JSONObject answer) {
                final String phone = answer.optString("phone");
                // The confirmed number is written into the account's user data before the callback
                // hears of it. A missing "phone" is stored as an empty string.
                MailApplication.from(context).getAccountManagerWrapper()
                        .setUserData(new Account(login, "park.exchange.client.app"), "phone_number", phone);
                callback.handle(cb -> cb.onConfirmed(phone));
            }

            @Override
            void onError(final RequestError error) {
                callback.handle(cb -> cb.onError(error));
            }
        });
    }

    /**
     * Arguments alternate between name and value. For example, fields("reg_token", t, "code", c)
     * gives {"reg_token": t, "code": c}. A null value leaves its key out, because org.json put
     * removes a key given null.
     */
    private static JSONObject fields(String... namesAndValues) {
        JSONObject fields = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                fields.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // A null name makes JSONException, which is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        return fields;
    }

    private void phoneStep(AccessHandler handler, String login, String step, JSONObject fields,
                           final PhoneResult result) throws AccessibilityException {
        // Every phone step shares this path: the profile of the login, the authorization check,
        // then a single PhoneCommand.
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        run(new PhoneCommand(context, new PhoneCommand.Params(mailbox, step, fields)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                Object data = status.getData();
                if (ServerCommand.statusOK(status)) {
                    // On success the data is the server's JSON answer.
                    result.onAnswer((JSONObject) data);
                } else if (data instanceof NetworkCommand.Response) {
                    // The server's "error" picks the type, with case ignored. For example,
                    // "wrong_code" gives WRONG_CODE, and an unknown or missing code gives UNKNOWN.
                    // The raw body is the description.
                    result.onError(RequestError.fromCode(getError(data), ((NetworkCommand.Response) data).getBody()));
                } else {
                    // Without an HTTP answer the failure is typed NETWORK, with the status data as
                    // text.
                    result.onError(new RequestError(RequestError.Type.NETWORK, String.valueOf(data)));
                }
            }

            @Override
            public void onError(Exception e) {
                // Exceptions are typed NETWORK too, so the screen shows the no-connection message.
                result.onError(new RequestError(RequestError.Type.NETWORK, String.valueOf(e)));
            }
        });
    }

    /**
     * Narrows a phone step's outcome to the answer JSON or a RequestError, so each public method
     * only maps those onto its callback.
     */
    private abstract static class PhoneResult {
        abstract void onAnswer(JSONObject answer);

        abstract void onError(RequestError error);
    }

    /**
     * A step that sends a code: the answer names its token, length and the wait.
     */
    private static class PhoneCodeResult extends PhoneResult {
        private final Callback<PhoneCodeCallback> callback;

        PhoneCodeResult(Callback<PhoneCodeCallback> callback) {
            this.callback = callback;
        }

        @Override
        void onAnswer(final JSONObject answer) {
            // optInt gives 0 for a missing "length" or "wait", so the screen gets 0 rather than an
            // error.
            callback.handle(cb -> cb.onCodeSent(answer.optString("reg_token"), answer.optInt("length"), answer.optInt("wait")));
        }

        @Override
        void onError(final RequestError error) {
            callback.handle(cb -> cb.onError(error));
        }
    }

    /**
     * Whether the configuration asks to confirm marking spam: when it is on, for any mail, or only
     * for newsletters when it says so.
     */
    public boolean isAllowed(AccessRequest request, AccessRequest.NewslettersParam param) {
        // The configuration is read through the context the param carries.
        Configuration configuration = ConfigProvider.from(param.getContext()).getConfiguration();
        // For example, with confirmation on, newsletters-only on and a selection without
        // newsletters, the result is false. Any request other than MARK_SPAM_CONFIRMATION is
        // always false.
        return request == AccessRequest.MARK_SPAM_CONFIRMATION && configuration.isMarkSpamConfirmationEnabled()
                && (param.hasNewsletters() || !configuration.isMarkSpamNewslettersOnly());
    }

    /**
     * Does the action (EditMessagesCommand) on the chosen messages on the server, then reloads the
     * folder list and the current folder's messages.
     */
    public void editMessages(AccessHandler handler, EditorFactory selection, String action, final Callback<EditMessagesCallback> callback,
                             Object... values) throws AccessibilityException {
        // The action always applies to the active account's mail.
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        CommandChain chain = new CommandChain(context, mailbox, EditMessagesCommand.class);
        // selection must be a SelectionEditorFactory; any other EditorFactory throws
        // ClassCastException here.
        chain.addCommand(new EditMessagesCommand(context, new EditMessagesCommand.Params(mailbox, action, (SelectionEditorFactory) selection, values)));
        chain.addCommand(new LoadFoldersCommand(context, new ServerCommandEmailParams(mailbox)));
        // currentFolderId is read when the chain is built, so the folder reloaded is the one
        // current at the call, even if it changes before the chain runs.
        chain.addCommand(new LoadMessagesCommand(context, new LoadMessagesCommand.Params(mailbox, currentFolderId)));
        run(chain, new Result<Object>() {
            @Override
            public void onDone(Object status) {
                // Observers are notified only after the folder list and the messages have been
                // reloaded.
                if (ServerCommand.statusOK(status)) {
                    notifyObservers();
                    callback.handle(EditMessagesCallback::onDone);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(EditMessagesCallback::onError);
            }
        });
    }

    /**
     * Counts the other mail of the chosen messages' senders (only their newsletters, if so asked).
     */
    public void countSpamSendersMail(AccessHandler handler, EditorFactory selection, boolean newslettersOnly,
                                     final Callback<SpamCountsCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        // Uses EditMessagesCommand with the "spam_counts" action, and the name and value pair as
        // extra values.
        run(new EditMessagesCommand(context, new EditMessagesCommand.Params(mailbox, "spam_counts",
                (SelectionEditorFactory) selection, "newsletters_only", newslettersOnly)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    final JSONObject counts = (JSONObject) status.getData();
                    // optInt gives 0 for a missing "messages" or "senders".
                    callback.handle(cb -> cb.onCounted(counts.optInt("messages"), counts.optInt("senders")));
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(SpamCountsCallback::onError);
            }
        });
    }

    /**
     * The logins of the accounts that keep their personal data from processing.
     */
    public Set<String> getPersonalDataLogins() {
        // Built from the flags in the account manager, so an account whose flag is missing is left
        // out.
        Set<String> logins = new HashSet<>();
        for (MailboxProfile profile : getMailboxProfiles()) {
            if (profile.isDenyPersonalDataProcessing()) {
                logins.add(profile.getLogin());
            }
        }
        return logins;
    }

    /**
     * Sends whether the account keeps its personal data from processing; once the server took it,
     * the account keeps the flag here.
     */
    public void setPersonalDataAgreement(AccessHandler handler, final String login, final boolean deny,
                                         final Callback<PersonalDataCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        // Sends the boolean as "deny". The local flag changes only after the server has taken it.
        run(new AccountFlagCommand(context, new AccountFlagCommand.Params(mailbox, "api/v1/personal_data", "deny", deny)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    // Stored as the text "true" or "false", which getMailboxProfiles parses back
                    // with parseBoolean.
                    MailApplication.from(context).getAccountManagerWrapper().setUserData(
                            new Account(login, "park.exchange.client.app"), "deny_personal_data_processing", String.valueOf(deny));
                    callback.handle(PersonalDataCallback::onSuccess);
                } else {
                    onError(null);
                }
            }

            @Override
            public void onError(Exception e) {
                callback.handle(PersonalDataCallback::onError);
            }
        });
    }

    /**
     * Sends the account's newsletters consent; once the server took it, the account keeps it here.
     */
    public void setReceiveNewsletters(AccessHandler handler, final String login, final boolean consent,
                                      final Callback<ConsentCallback> callback) throws AccessibilityException {
        // Wraps the caller's callback so that the consent is recorded locally only after the
        // server has taken it. A failure leaves the local state unchanged.
        saveNewslettersState(handler, login, consent, invoker -> invoker.invoke(new ConsentCallback() {
            @Override
            public void onSuccess() {
                setNewslettersConsent(login, consent);
                callback.handle(ConsentCallback::onSuccess);
            }

            @Override
            public void onError() {
                callback.handle(ConsentCallback::onError);
            }
        }));
    }

    /**
     * Asks the server for a code that confirms deleting the account (by SMS).
     */
    public void requestDeleteAccountCode(AccessHandler handler, String login, Callback<CodeRequestCallback> callback) throws AccessibilityException {
        // The first request has no token yet, so null is passed.
        requestDeleteAccountCode(handler, login, DeleteAccountCommand.CODE, null, callback);
    }

    /**
     * Asks the server for the code by a phone call instead; the request's token is replaced.
     */
    public void requestDeleteAccountCall(AccessHandler handler, String login, String regToken, Callback<CodeRequestCallback> callback) throws AccessibilityException {
        // The token of the earlier request goes with the call request.
        requestDeleteAccountCode(handler, login, DeleteAccountCommand.CALL, regToken, callback);
    }

    private void requestDeleteAccountCode(AccessHandler handler, String login, String step, String regToken,
                                          final Callback<CodeRequestCallback> callback) throws AccessibilityException {
        runDeleteAccount(handler, login, step, regToken, null, new DeleteAccountResult() {
            @Override
            void onDone(final JSONObject json) {
                // The keys here are "code_length" and "code_wait", not the "length" and "wait" of
                // the phone steps. optInt gives 0 when one is missing.
                callback.handle(cb -> cb.onCodeRequested(json.optString("reg_token"), json.optInt("code_length"), json.optInt("code_wait")));
            }

            @Override
            void onError(final RequestError error) {
                callback.handle(cb -> cb.onError(error));
            }
        });
    }

    /**
     * Sends the code, which deletes the account on the server.
     */
    public void confirmDeleteAccount(AccessHandler handler, String login, String regToken, String code,
                                     final Callback<ConfirmDeleteCallback> callback) throws AccessibilityException {
        // The server's answer isn't read on success; only the outcome matters.
        runDeleteAccount(handler, login, DeleteAccountCommand.CONFIRM, regToken, code, new DeleteAccountResult() {
            @Override
            void onDone(JSONObject json) {
                callback.handle(ConfirmDeleteCallback::onSuccess);
            }

            @Override
            void onError(final RequestError error) {
                callback.handle(cb -> cb.onError(error));
            }
        });
    }

    /**
     * Runs a step of the deletion; a refusal becomes a RequestError of the type the server names.
     */
    private void runDeleteAccount(AccessHandler handler, String login, String step, String regToken, String code,
                                  final DeleteAccountResult result) throws AccessibilityException {
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        // Every deletion step uses the same command. The step, the token and the code are passed
        // as given, any of them possibly null.
        run(new DeleteAccountCommand(context, new DeleteAccountCommand.Params(mailbox, step, regToken, code)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    result.onDone((JSONObject) status.getData());
                } else {
                    // A refusal's data is turned into a RequestError from its JSON body.
                    result.onError(toRequestError(status.getData()));
                }
            }

            @Override
            public void onError(Exception e) {
                // An exception isn't a Response, so it has no "type" and becomes UNKNOWN, with the
                // exception's text as the message.
                result.onError(toRequestError(e));
            }
        });
    }

    /**
     * The refusal as the server typed it (a wrong code, too many attempts), with its message;
     * anything else is a plain error.
     */
    private static RequestError toRequestError(Object data) {
        // Starts from an empty object so that data which isn't a Response, or an unreadable body,
        // still gives the defaults below.
        JSONObject json = new JSONObject();
        try {
            if (data instanceof NetworkCommand.Response) {
                json = ((NetworkCommand.Response) data).getJson();
            }
        } catch (JSONException e) {
            // An answer without a JSON body is a plain error.
        }
        // The message is the server's "error", or the data as text when there is none.
        String message = json.optString("error", String.valueOf(data));
        // Unlike phoneStep, the type comes from "type", not from "error". For example, {"type":
        // "attempts_exceeded"} gives ATTEMPTS_EXCEEDED, and an empty or unknown type gives
        // UNKNOWN.
        return RequestError.fromCode(json.optString("type"), message);
    }

    /**
     * Narrows a deletion step to the answer JSON or a RequestError, for the two public callers.
     */
    private abstract static class DeleteAccountResult {
        abstract void onDone(JSONObject json);

        abstract void onError(RequestError error);
    }
}
