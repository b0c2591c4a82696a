package ru.pelraro.ui.fragments.mailbox;

import android.content.Context;
import android.os.SystemClock;

import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.utils.Locator;

/**
 * The app's background work on its mailboxes; the application registers it in the Locator.
 */
public class MailboxSyncManager {
    private final StartupTask startupTask;
    private final SendTimer sendTimer = new SendTimer();

    public MailboxSyncManager(Context context) {
        startupTask = new StartupTask(context.getApplicationContext());
    }

    public static MailboxSyncManager from(Context context) {
        return Locator.from(context).locate(MailboxSyncManager.class);
    }

    public StartupTask getStartupTask() {
        return startupTask;
    }

    public SendTimer getSendTimer() {
        return sendTimer;
    }

    /**
     * Times a send from the user's tap.
     */
    public static class SendTimer {
        private long startedAt;

        public synchronized void start() {
            startedAt = SystemClock.elapsedRealtime();
        }

        public synchronized long getElapsed() {
            return SystemClock.elapsedRealtime() - startedAt;
        }
    }

    /**
     * The work done once per process when the first screen starts: the accounts' image loaders
     * are brought in line with the accounts now on the phone.
     */
    public static class StartupTask {
        private final Context context;
        private boolean started;

        StartupTask(Context context) {
            this.context = context;
        }

        public synchronized void start() {
            if (!started) {
                started = true;
                Locator.from(context).locate(ImageLoaderRepository.class).reinitLoaders();
            }
        }
    }
}
