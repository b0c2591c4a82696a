/*
 * Cancels money attachments that are waiting to be cancelled, using a chain of sub-commands inside
 * one command group. The constructor queues a database select for items in the TO_CANCEL state.
 * When that select finishes, onExecuteCommand queues one server cancel request per item, in
 * transaction id order. If no mailbox profile matches an item's account, it marks that item
 * canceled locally instead. Each finished request that returns OK or bad request queues a local
 * state update to CANCELED, and any other status clears allSucceeded. onExecutionComplete turns
 * that flag into the group's OK or ERROR result.
 */
package ru.pelraro.logic.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import ru.pelraro.data.cmd.database.SelectAttachMoneyByState;
import ru.pelraro.data.cmd.database.UpdateAttachMoney;
import ru.pelraro.data.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.ContentDataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.NetworkCommandStatus;

public class CancelAttachMoneyCmd extends CommandGroup {

    private final Context context;
    /**
     * Starts true and can only turn false, so a single failed server request makes the whole group
     * report ERROR.
     */
    private boolean allSucceeded = true;

    public CancelAttachMoneyCmd(final Context context) {
        // Holds the application context rather than the caller's, because every sub-command
        // created later receives this context.
        this.context = context.getApplicationContext();
        addCommand(new SelectAttachMoneyByState(this.context, AttachMoney.State.TO_CANCEL));
    }

    @Nullable
    @Override
    protected <R> R onExecuteCommand(BaseCommand<?, R> cmd, CommandParams params) {
        // Runs the sub-command first, so its result is ready before the branches below read it and
        // queue follow-up commands.
        R result = super.onExecuteCommand(cmd, params);
        if (cmd instanceof SelectAttachMoneyByState) {
            SelectAttachMoneyByState selectCmd = (SelectAttachMoneyByState) cmd;
            List<AttachMoney> attach = selectCmd.getResult().getItems();
            if (attach != null && !attach.isEmpty()) {
                // Requests are queued in ascending transaction id order, one per distinct id.
                for (final AttachMoney attachMoney : sortByTransactionId(attach)) {
                    cancelAttachMoney(attachMoney);
                }
            }
        } else if (cmd instanceof CancelAttachMoneyRequestCmd) {
            final CancelAttachMoneyRequestCmd eventCmd = (CancelAttachMoneyRequestCmd) cmd;
            String transactionId = eventCmd.getTransactionId();
            final CommandStatus<?> status = eventCmd.getResult();
            // A bad request answer is handled like success: the item is marked CANCELED and drops
            // out of later TO_CANCEL selections. Any other failure leaves it in TO_CANCEL.
            if (ServerCommand.statusOK(status) || isBadRequest(status)) {
                allSucceeded &= true;
                markCanceled(transactionId);
            } else {
                allSucceeded &= false;
            }
        }
        return result;
    }

    @NonNull
    private Iterable<AttachMoney> sortByTransactionId(final List<AttachMoney> attach) {
        // The set is ordered by transaction id, and two items with equal ids compare as 0. Only
        // the first such item added is kept, so duplicates produce a single request.
        final TreeSet<AttachMoney> attachMoneyTreeSet = new TreeSet<AttachMoney>(new Comparator() {
            @Override
            public int compare(final Object lhs, final Object rhs) {
                return compareByTransactionId((AttachMoney) lhs, (AttachMoney) rhs);
            }

            public int compareByTransactionId(final AttachMoney lhs, final AttachMoney rhs) {
                return lhs.getTransactionId().compareTo(rhs.getTransactionId());
            }
        });
        attachMoneyTreeSet.addAll(attach);
        return attachMoneyTreeSet;
    }

    private void markCanceled(final String transactionId) {
        final UpdateAttachMoney.UpdateAttachMoneyParams<AttachMoney.State> data =
                new UpdateAttachMoney.UpdateAttachMoneyParams<AttachMoney.State>(
                        transactionId,
                        AttachMoney.State.CANCELED);
        // Queued as one more sub-command of this group rather than run at once, so it executes
        // after the commands already queued.
        addCommand(new UpdateAttachMoneyInternalState(context, data));
    }

    @Override
    protected void onExecutionComplete() {
        // Called after every queued sub-command, including those added during execution, has run.
        setResult(allSucceeded ? new CommandStatus.OK<>() : new CommandStatus.ERROR<>());
    }

    private boolean isBadRequest(final CommandStatus<?> status) {
        return status instanceof NetworkCommandStatus.BAD_REQUEST;
    }

    private void cancelAttachMoney(final AttachMoney attachMoney) {
        // An item with no account, or an account with no stored profile, yields null here.
        final ContentDataManager dataManager = findMailboxByLogin(attachMoney.getAccount());
        if (dataManager != null) {
            addCommand(new CancelAttachMoneyRequestCmd(context, dataManager, attachMoney.getTransactionId()));
        } else {
            // Without a local mailbox for the account no request can be sent, so the item is
            // simply marked canceled.
            markCanceled(attachMoney.getTransactionId());
        }
    }

    @Nullable
    private ContentDataManager findMailboxByLogin(@Nullable final String login) {
        if (login != null) {
            final List<MailboxProfile> profiles = CommonDataManager.from(context)
                    .getMailboxProfiles();
            for (final MailboxProfile profile : profiles) {
                if (TextUtils.equals(login, profile.getLogin())) {
                    return MailboxContextFactory.from(new Account(login, "park.exchange.client.app"), context);
                }
            }
        }
        return null;

    }
}
