package ru.pelraro.logic.navigation;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.logic.navigation.handler.ChooserHandler;
import ru.pelraro.logic.navigation.handler.LinkHandler;
import ru.pelraro.logic.navigation.handler.TrustedUrlHandler;
import ru.pelraro.logic.navigation.handler.WebLinkHandler;
import ru.pelraro.mailbox.cmd.ObservableCommand;

/**
 * Finds where the app's own links lead: trusted pages in the app, checked links to their target,
 * anything else to an app the user picks.
 */
public class NavigationViewModel {
    private final Context context;

    public NavigationViewModel(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressWarnings("unchecked")
    public ObservableCommand<NavigationResult> navigate(String url) {
        FindSegueCommand.FindSegueParams params = new FindSegueCommand.FindSegueParams(url, Arrays.<LinkHandler>asList(
                new TrustedUrlHandler(context), new WebLinkHandler(context), new ChooserHandler(context)));
        return (ObservableCommand<NavigationResult>) new FindSegueCommand(context, params)
                .execute(ArbiterProvider.getArbiter(context));
    }
}
