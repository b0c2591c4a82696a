package ru.pelraro.ui.fragments.mailbox;

import android.content.Context;

import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.utils.Locator;

/**
 * The app's background work on its mailboxes; the application registers it in the Locator.
 */
public class MailboxSyncManager {
    private final StartupTask startupTask;

    public MailboxSyncManager(Context context) {
        startupTask = new StartupTask(context.getApplicationContext());
    }

    public static MailboxSyncManager from(Context context) {
        return Locator.from(context).locate(MailboxSyncManager.class);
    }

    public StartupTask getStartupTask() {
        return startupTask;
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
