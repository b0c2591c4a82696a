package ru.pelraro.logic.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import ru.pelraro.logic.navigation.args.NavigationArguments;
import ru.pelraro.logic.navigation.segue.IntentSegue;
import ru.pelraro.logic.navigation.segue.MessageSegue;
import ru.pelraro.logic.navigation.segue.UrlSegue;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Goes where a link was found to lead, from the arguments' activity and with their extras: starts
 * the screen, views the URL or tells the message. Nothing happens once the activity is gone.
 */
public class NavigationObserver implements ObservableCommand.ResultCallback<NavigationResult> {
    private final NavigationArguments args;

    public NavigationObserver(NavigationArguments args) {
        this.args = args;
    }

    @Override
    public void onDone(NavigationResult result) {
        Activity activity = args.getActivity();
        if (activity == null || result == null) {
            return;
        }
        if (result instanceof MessageSegue) {
            ErrorReporter.from(activity).error().withMessage(((MessageSegue) result).getMessage()).show();
            return;
        }
        Intent intent = result instanceof IntentSegue ? ((IntentSegue) result).getIntent()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(((UrlSegue) result).getUrl()));
        try {
            activity.startActivity(intent.putExtras(args.getExtras()));
        } catch (ActivityNotFoundException e) {
            ErrorReporter.from(activity).error().withMessage(e.getMessage()).show();
        }
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onError(Exception e) {
    }
}
