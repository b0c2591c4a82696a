/*
 * Runs LoadSubscriptionsCommand for the active account through the arbiter and watches its result
 * on the main thread. On success it turns the returned list into Items kept in items and hands
 * them to the view. The same list turns a clicked position back into its subscription's Info. A
 * status that is not OK and an exception both show the same error message, and a cancel does
 * nothing.
 */
package ru.pelraro.ui.fragments.settings;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.LoadSubscriptionsCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Loads the active account's active subscriptions from the server; a row opens its subscription's
 * screen.
 */
public class SubscriptionListPresenterImpl implements SubscriptionListPresenter {
    private final Context context;
    private final View view;
    /**
     * Replaced on each successful load. Click positions index into it, so the view must show this
     * list in the same order.
     */
    private final List<Item> items = new ArrayList<>();

    public SubscriptionListPresenterImpl(Context context, View view) {
        this.context = context;
        this.view = view;
    }

    @Override
    public void loadSubscriptions() {
        ServerCommandEmailParams params = new ServerCommandEmailParams(CommonDataManager.from(context).getContentDataManager());
        new LoadSubscriptionsCommand(context, params).execute(ArbiterProvider.getArbiter(context))
                .observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<CommandStatus<?>>() {
                    @Override
                    public void onDone(CommandStatus<?> status) {
                        if (ServerCommand.statusOK(status)) {
                            items.clear();
                            // The data must be a list of Info objects; any other element type
                            // fails the cast with ClassCastException.
                            for (Object info : (List<?>) status.getData()) {
                                items.add(new Item((SubscriptionPresenter.Info) info));
                            }
                            // The view receives this same list object, not a copy.
                            view.showSubscriptions(items);
                        } else {
                            // Goes through onError with null, so a failed status shows the same
                            // message as an exception.
                            onError(null);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        ErrorReporter.from(context).error().withMessage(context.getString(R.string.subscriptions_load_error)).show();
                    }

                    @Override
                    public void onCancelled() {
                    }
                });
    }

    @Override
    public void onSubscriptionClick(Activity activity, int position) {
        // The position must come from the list that was last shown; one out of range throws
        // IndexOutOfBoundsException.
        activity.startActivity(SubscriptionActivity.createIntent(activity, items.get(position).getInfo()));
    }
}
