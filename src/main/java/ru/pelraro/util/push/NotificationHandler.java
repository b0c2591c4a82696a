/*
 * Rebuilds each new-mail notification from the notification table. It makes sure the channel
 * exists and decides once whether the PIN hides content. Then, for each stored push, it looks up
 * the mail by account and id unless content is hidden, and posts the notification under the push's
 * message id. Database failures come out as IllegalStateException.
 */
package ru.pelraro.util.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.sql.SQLException;

import park.exchange.client.app.R;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;

/**
 * Shows the new-mail notifications the notification table keeps. While a PIN protects the app
 * they are secret: the account and "New message", without sender or subject.
 */
public class NotificationHandler {

    private static final String CHANNEL = "new_mail";

    private final Context context;

    private NotificationHandler(Context context) {
        this.context = context;
    }

    public static NotificationHandler from(Context context) {
        return new NotificationHandler(context.getApplicationContext());
    }

    /**
     * Posts the shown notifications again, so a change of the PIN protection reaches their text.
     */
    public void refreshNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8 and later a notification needs its channel, and creating one whose id
            // already exists leaves it as it is, so this can run on every refresh.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.new_mail_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        boolean secret = ProtectionSettingsActivity.isPinEnabled(context);
        try {
            for (NewMailPush push : MailContentProvider.getNotificationsDao(context).queryForAll()) {
                // Skipped when secret. It is also null when the mail row is gone, and then the
                // text falls back to the account and New message as well.
                MailMessage message = secret ? null : MailContentProvider.getMailsDao(context).queryBuilder()
                        .where().eq("account", push.getAccount()).and().eq("_id", push.getMessageId()).queryForFirst();
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_dialog_email)
                        .setOnlyAlertOnce(true);
                if (message == null) {
                    notification.setContentTitle(push.getAccount()).setContentText(context.getString(R.string.new_message));
                } else {
                    notification.setContentTitle(message.getFrom()).setContentText(message.getSubject());
                }
                // The tag is the message id with id 0, so each push replaces its own earlier
                // notification instead of adding another.
                manager.notify(push.getMessageId(), 0, notification.build());
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
