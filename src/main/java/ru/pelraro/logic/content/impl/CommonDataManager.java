package ru.pelraro.logic.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.pelraro.MailApplication;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.cache.Caches;
import ru.pelraro.data.cmd.server.LoadFoldersCommand;
import ru.pelraro.data.cmd.server.LoadMessageContentCommand;
import ru.pelraro.data.cmd.server.LoadMessagesCommand;
import ru.pelraro.data.cmd.server.LoadProfileCommand;
import ru.pelraro.data.cmd.server.NewslettersConsentCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.cmd.CommandChain;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * The application's DataManager. Server work runs on the command executors; its results, and the
 * notices to the listeners and observers, come on the main thread.
 */
public class CommonDataManager implements DataManager {
    private static final String PREF_ACTIVE_ACCOUNT = "active_account";

    private final Context context;
    private final Caches caches;
    private final List<AccountListener> accountListeners = new CopyOnWriteArrayList<>();
    private final List<FolderListener> folderListeners = new CopyOnWriteArrayList<>();
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    private long currentFolderId = MailBoxFolder.INBOX;

    public CommonDataManager(Context context) {
        this.context = context.getApplicationContext();
        caches = new Caches(this.context);
    }

    public static CommonDataManager from(Context context) {
        return (CommonDataManager) MailApplication.from(context).getDataManager();
    }

    @Override
    public List<MailboxProfile> getMailboxProfiles() {
        List<MailboxProfile> profiles = new ArrayList<>();
        AccountManagerWrapper accountManager = MailApplication.from(context).getAccountManagerWrapper();
        for (Account account : accountManager.getAccountsByType("park.exchange.client.app")) {
            profiles.add(new MailboxProfile(account.name, accountManager.getUserData(account, "type")));
        }
        return profiles;
    }

    @Override
    public MailboxProfile getMailboxProfile(String login) {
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
        String chosen = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_ACTIVE_ACCOUNT, null);
        if (chosen != null && getMailboxProfile(chosen) != null) {
            return chosen;
        }
        List<MailboxProfile> profiles = getMailboxProfiles();
        return profiles.isEmpty() ? null : profiles.get(0).getLogin();
    }

    /**
     * The account after the active one; null when the active one is the last.
     */
    @Nullable
    public MailboxProfile getNextProfile() {
        List<MailboxProfile> profiles = getMailboxProfiles();
        String active = getActiveLogin();
        for (int i = 0; i < profiles.size() - 1; i++) {
            if (profiles.get(i).getLogin().equals(active)) {
                return profiles.get(i + 1);
            }
        }
        return null;
    }

    @Override
    public void setLicenseAgreementShown(boolean shown) {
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
     * True once every account's newsletters consent is on the server.
     */
    @Override
    public boolean isNewslettersAnswered() {
        for (MailboxProfile profile : getMailboxProfiles()) {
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
        return profile.isValid(MailApplication.from(context).getAccountManagerWrapper())
                && profile.getType() == Authenticator.Type.DEFAULT;
    }

    /**
     * The account's newsletters consent; the one given at sign-up until the account has its own.
     */
    public boolean getNewslettersState(String login) {
        return getPreferences().getBoolean("newsletters_" + login,
                getPreferences().getBoolean("newsletters_enabled", false));
    }

    public void setNewslettersConsent(String login, boolean consent) {
        getPreferences().edit().putBoolean("newsletters_" + login, consent).apply();
    }

    public void enableNewsletters(MailboxContextFactory mailbox, boolean enabled) {
        setNewslettersConsent(mailbox.getProfile().getLogin(), enabled);
    }

    /**
     * Whether the account's newsletters consent was sent to the server.
     */
    public boolean isNewslettersStateSaved(String login) {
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
        MailboxContextFactory mailbox = new MailboxContextFactory(getMailboxProfile(login));
        handler.checkAuthorization(mailbox);
        run(new NewslettersConsentCommand(context, new NewslettersConsentCommand.Params(mailbox, consent)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    callback.handle(ConsentCallback::onSuccess);
                } else {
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
        return profile.getType() == Authenticator.Type.DEFAULT;
    }

    public boolean isAgreementAccepted(String login) {
        return getPreferences().getBoolean("agreement_accepted_" + login, false);
    }

    public void setAgreementAccepted(MailboxContextFactory mailbox, boolean accepted) {
        getPreferences().edit().putBoolean("agreement_accepted_" + mailbox.getProfile().getLogin(), accepted).apply();
    }

    /**
     * The agreement changed: no account has accepted the new one yet.
     */
    public void onAgreementChanged() {
        for (MailboxProfile profile : getMailboxProfiles()) {
            setAgreementAccepted(new MailboxContextFactory(profile), false);
        }
    }

    /**
     * When the user accepted the changed privacy agreement.
     */
    public void setPrivacyAgreementDate(Date date) {
        getPreferences().edit().putLong("privacy_agreement_date", date.getTime()).apply();
    }

    /**
     * The queued mail that waited longer than the configuration allows, held back from sending.
     */
    public ObservableCommand<List<SendMessagePersistParamsImpl>> getOutdatedSendingMails() {
        return SendMailService.selectOutdatedMails(context,
                ConfigProvider.from(context).getConfiguration().getOutdatedMailTimeLimit());
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public MailboxContextFactory getContentDataManager() {
        return new MailboxContextFactory(getMailboxProfile(getActiveLogin()));
    }

    @Override
    public void setActiveProfile(MailboxProfile profile) {
        if (!profile.getLogin().equals(getActiveLogin())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_ACTIVE_ACCOUNT, profile.getLogin()).apply();
            currentFolderId = MailBoxFolder.INBOX;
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

    private void notifyObservers() {
        for (Observer observer : observers) {
            observer.onDataChanged();
        }
    }

    /**
     * The active account's folders from the local table, in the server's order.
     */
    public List<MailBoxFolder> getFolders() {
        try {
            return MailContentProvider.getFoldersDao(context).queryBuilder().orderBy("id", true)
                    .where().eq("account", String.valueOf(getActiveLogin())).query();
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
        try {
            return MailContentProvider.getMailsDao(context).queryBuilder().orderBy("date", false)
                    .where().eq("account", String.valueOf(getActiveLogin())).and().eq("mFolder", folderId).query();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void refreshFolders(AccessHandler handler, final Callback<RefreshCallback> callback) throws AccessibilityException {
        final MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        ServerCommandEmailParams params = new ServerCommandEmailParams(mailbox);
        final String nameBefore = getProfileName(mailbox.getProfile());
        CommandChain chain = new CommandChain(context, mailbox, LoadFoldersCommand.class);
        chain.addCommand(new LoadProfileCommand(context, params));
        chain.addCommand(new LoadFoldersCommand(context, params));
        run(chain, new Result<Object>() {
            @Override
            public void onDone(Object status) {
                if (ServerCommand.statusOK(status)) {
                    // Only a profile whose name the server changed is an updated account.
                    if (!nameBefore.equals(getProfileName(mailbox.getProfile()))) {
                        for (AccountListener listener : accountListeners) {
                            listener.onAccountUpdated(mailbox.getProfile());
                        }
                    }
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
    public void refreshMessages(AccessHandler handler, long folderId, final Callback<RefreshCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        run(new LoadMessagesCommand(context, new LoadMessagesCommand.Params(mailbox, folderId)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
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
    public void loadMessageContent(AccessHandler handler, String messageId, final Callback<MessageContentCallback> callback) throws AccessibilityException {
        MailboxContextFactory mailbox = getContentDataManager();
        handler.checkAuthorization(mailbox);
        run(new LoadMessageContentCommand(context, new LoadMessageContentCommand.Params(mailbox, messageId)), new Result<CommandStatus<?>>() {
            @Override
            public void onDone(final CommandStatus<?> status) {
                if (ServerCommand.statusOK(status)) {
                    notifyObservers();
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

    private String getProfileName(MailboxProfile profile) {
        AccountManagerWrapper accountManager = MailApplication.from(context).getAccountManagerWrapper();
        Account account = new Account(profile.getLogin(), "park.exchange.client.app");
        String firstName = accountManager.getUserData(account, "account_key_first_name");
        String lastName = accountManager.getUserData(account, "account_key_last_name");
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    private <R> void run(BaseCommand<?, R> command, Result<? super R> result) {
        command.execute(ArbiterProvider.getArbiter(context)).observe(MailboxCommandHost.mainThread(), result);
    }

    /**
     * A command's outcome on the main thread; a cancelled command tells no one.
     */
    private abstract static class Result<R> implements ObservableCommand.ResultCallback2<R> {
        @Override
        public void onCancelled() {
        }
    }

    public Caches getCaches() {
        return caches;
    }
}
