/*
 * Shows how many outdated mail sendings there are and the day limit from the configuration, then
 * makes the user choose between sending and deleting them. The dialog cannot be dismissed without
 * a choice. Each button calls the matching SendMailService action, dismisses the dialog, and logs
 * an OutdateSendingConfirmation_Action event with action "send" or "discard" while the fragment is
 * still attached. The count comes from the arguments, and the day limit is read from the
 * configuration each time the message is built.
 */
package ru.pelraro.ui.dialogs;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.logic.sendmessage.SendMailService;
import ru.pelraro.uikit.dialog.AlertDialogBuilder;

public class OutdatedMailDialog extends BaseDialogFragment {

    public static OutdatedMailDialog newInstance(int outdatedCount) {
        OutdatedMailDialog dialog = new OutdatedMailDialog();
        Bundle arguments = new Bundle();
        arguments.putInt("extra_outdated_mails_count", outdatedCount);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable, so back presses and outside taps do nothing and one of the two buttons
        // must be chosen.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialogBuilder.Builder(getContext())
                .setTitle(R.string.outdated_mail_sending)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.send_outdated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendOutdated();
                    }
                })
                .setNegativeButton(R.string.delete_outdated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardOutdated();
                    }
                })
                .create()
                .getDialog();
    }

    @Analytics
    private void sendOutdated() {
        // The service call runs before dismiss and before the isAdded check, so the mails are
        // handled even if the event is later skipped.
        SendMailService.sendOutdatedMails(getContext());
        dismiss();

        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            //Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "send");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("OutdateSendingConfirmation_Action", params);
        }
    }

    @Analytics
    private void discardOutdated() {
        // Same order as sending: the mails are discarded first, then the dialog closes, then the
        // event is sent only if the fragment is still added.
        SendMailService.discardOutdatedMails(getContext());
        dismiss();

        final ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            //Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("action", "discard");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("OutdateSendingConfirmation_Action", params);
        }
    }

    private int getOutdatedCount() {
        return getArguments().getInt("extra_outdated_mails_count");
    }

    private int getDaysLimit() {
        // The limit is configured in seconds; toDays truncates, so 172800 s gives 2 days and
        // 200000 s also gives 2.
        final long TIME_LIMIT_S = ConfigProvider.from(getContext()).getConfiguration().getOutdatedMailTimeLimit();
        return (int) TimeUnit.SECONDS.toDays(TIME_LIMIT_S);
    }

    private String buildMessage() {
        final int WHAT_OUTDATED_AMOUNT = getOutdatedCount();
        final int MORE_OR_LESS_OUTDATED_DAYS = getDaysLimit();
        // Each phrase uses a plural resource with the number as both the quantity and the format
        // argument; the two phrases are joined by one space and end with a period.
        String outdatedMailSendings = getResources().getQuantityString(R.plurals.outdated_mail_sendings, WHAT_OUTDATED_AMOUNT, WHAT_OUTDATED_AMOUNT);
        String outdatedDays = getResources().getQuantityString(R.plurals.outdated_days, MORE_OR_LESS_OUTDATED_DAYS, MORE_OR_LESS_OUTDATED_DAYS);
        return outdatedMailSendings + " " + outdatedDays + ".";
    }
}
