/*
 * Selects the saved send-message record with the lowest id whose state is outside an excluded set,
 * loading its HTML and plain text columns. It returns the record only if its login names a live
 * account of the app's type. The constructor flag decides which states are excluded. The result
 * carries the count of all matching rows, or is empty with count 0.
 */
package ru.pelraro.logic.cmd.sendmessage;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.cmd.database.CommandResults;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;

public class SelectFirstSendMessagePersistParamsCmd extends LoadSendMessagePersistParamsCmd<Void> {

    /**
     * States that performQuery filters out; they are fixed at construction.
     */
    private final List<SendMessageState> states;

    public SelectFirstSendMessagePersistParamsCmd(Context context) {
        this(context, false);
    }

    public SelectFirstSendMessagePersistParamsCmd(Context context, boolean isInternetNotAvailable) {
        super(context, null);
        // When offline, records that failed with bad-message, auth or server errors are skipped
        // too, in addition to EDIT, SENDING_EXCEPTION_ERROR and OUTDATED.
        if (isInternetNotAvailable) {
            states = Arrays.asList(
                    SendMessageState.EDIT,
                    SendMessageState.SENDING_EXCEPTION_ERROR,
                    SendMessageState.BAD_MESSAGE_ERROR,
                    SendMessageState.NO_AUTH_ERROR,
                    SendMessageState.SERVER_ERROR,
                    SendMessageState.OUTDATED
            );
        } else {
            states = Arrays.asList(
                    SendMessageState.EDIT,
                    SendMessageState.SENDING_EXCEPTION_ERROR,
                    SendMessageState.OUTDATED
            );
        }
    }

    @NonNull
    @Override
    protected List<SendMessageHeavyColumns> getHeavyColumns() {
        return Arrays.asList(SendMessageHeavyColumns.HTML, SendMessageHeavyColumns.PLAIN_TEXT);
    }

    @Override
    public CommandResults.ListResult<SendMessagePersistParamsImpl, Long> performQuery(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        Where<SendMessagePersistParamsImpl, Long> query = dao.queryBuilder()
                .orderBy("id", true)
                .where()
                .notIn("state", states);
        // Counted before the select, so the count covers every matching row and not just the one
        // returned.
        int count = (int) query.countOf();
        SendMessagePersistParamsImpl params = selectFirst(dao, query);
        // If the first record's account is missing or deleted, the result is empty with count 0,
        // even when later rows match.
        if (params != null && isAccountValid(params.getLogin())) {
            return new CommandResults.ListResult<>(params, count);
        }
        return new CommandResults.ListResult<>(0);
    }

    /**
     * True only when an account of this type has exactly this name, compared case-sensitively, and
     * is not flagged as deleted.
     */
    private boolean isAccountValid(String accountName) {
        AccountManagerWrapper authenticator = Authenticator.getAccountManagerWrapper(getContext());
        Account[] accounts = authenticator.getAccountsByType("park.exchange.client.app");
        for (Account account : accounts) {
            if (account.name.equals(accountName) && !MailboxProfile.isAccountDeleted(authenticator, accountName)) {
                return true;
            }
        }

        return false;
    }
}
