/*
 * Applies a push filter switch optimistically. mark sets the item's state at once, sends the
 * change to the server as a command on the arbiter, and observes the outcome on the main thread. A
 * status other than OK, or an error, flips the item back. In both cases onChanged runs afterwards.
 */
package ru.pelraro.logic.pushfilters;

import android.content.Context;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.SetPushFilterCommand;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * Changes push filters: the filter shows its new state at once, the server and the local table get
 * it, and the data's observers hear of it; a refused change puts the old state back.
 */
public class PushFilterEditor {
    private final Context context;
    private final Runnable onChanged;

    public PushFilterEditor(Context context, Runnable onChanged) {
        this.context = context;
        this.onChanged = onChanged;
    }

    public void mark(PushFilter filter, final boolean state) {
        // The cast requires a PushFilterItem; any other PushFilter implementation throws
        // ClassCastException here.
        final PushFilterItem item = (PushFilterItem) filter;
        // Set before the request so the new state shows at once; the callbacks undo it on failure.
        item.setState(state);
        MailboxContextFactory mailbox = new MailboxContextFactory(new MailboxProfile(item.getAccount()));
        new SetPushFilterCommand(context, new SetPushFilterCommand.Params(mailbox, item.getServerId(), state))
                .execute(ArbiterProvider.getArbiter(context))
                .observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<CommandStatus<?>>() {
                    @Override
                    public void onDone(CommandStatus<?> status) {
                        if (!(status instanceof CommandStatus.OK)) {
                            // The previous value is !state, since the item was just set to state;
                            // a cancelled command leaves the new state in place.
                            item.setState(!state);
                        }
                        onChanged.run();
                    }

                    @Override
                    public void onError(Exception e) {
                        item.setState(!state);
                        onChanged.run();
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }
}
