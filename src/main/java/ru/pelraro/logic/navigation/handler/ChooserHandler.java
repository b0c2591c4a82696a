/*
 * Link handler that, when IntentChecker reports the URL as supported, returns a segue showing the
 * system chooser for an ACTION_VIEW intent on it, titled with the "open in" string; otherwise it
 * returns null so later handlers can try.
 */
package ru.pelraro.logic.navigation.handler;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import park.exchange.client.app.R;

import ru.pelraro.logic.navigation.IntentChecker;
import ru.pelraro.logic.navigation.NavigationResult;
import ru.pelraro.logic.navigation.segue.IntentSegue;

public class ChooserHandler extends NavigationHandler {

    public ChooserHandler(@NonNull Context context) {
        super(context);
    }

    @Nullable
    @Override
    public NavigationResult resolve(@NonNull String url) {
        if (new IntentChecker(getContext()).isSupported(url)) {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            final Intent chooser = Intent.createChooser(viewIntent, getContext().getString(R.string.action_open_in));
            return new IntentSegue(chooser);
        } else {
            return null;
        }
    }
}
