/*
 * Asks the user to confirm signing out, showing the logged-in profile's login in the message, and
 * on confirmation signs out and records an analytics event. The data manager is taken in onAttach,
 * so getMessageText and signOut depend on the fragment having been attached first.
 */
package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;

import java.util.LinkedHashMap;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExitDialog")
public class ExitDialog extends RepeatableDialogBase {
    private static final Log LOG = Log.getLog(ExitDialog.class);
    private CommonDataManager dataManager;

    public static ExitDialog newInstance() {
        ExitDialog dialog = new ExitDialog();
        // The message stored here is a format resource id; getMessageText fills it with the login
        // when the dialog is shown instead of storing finished text.
        dialog.setArguments(newBuilder()
                .setFolderId(0L)
                .setTitle(R.string.mapp_exit)
                .setMessage(R.string.mapp_exit_confirm)
                .build());
        return dialog;
    }

    @Override
    protected String getMessageText() {
        // Formats the message resource with the current profile login, which needs dataManager to
        // be set by onAttach.
        return getString(getArguments().getInt("message"), dataManager.getContentDataManager().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    protected void onConfirm() {
        // The base confirmation runs first, then the sign-out and its event.
        super.onConfirm();
        signOut();
    }

    @Analytics
    private void signOut() {
        // The host activity must implement DataManager.LogoutListener, or this cast throws
        // ClassCastException.
        dataManager.signOut((DataManager.LogoutListener) getActivity());

        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            //Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
            context = new DetachedAnalyticsContext();
        }
        // The event is sent with an empty parameter map, and only while the fragment is still
        // added to its activity.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Sign_Out_Action", params);
        }
    }

    @Override
    public boolean shouldShowCheckbox() {
        return false;
    }
}
