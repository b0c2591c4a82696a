/*
 * Writes a text dump of the default shared preferences and of every row on the send queue into a
 * new file under the cache's debug_info folder. Cleanup deletes the files there that no queued
 * mail attaches any more. collect names each file by the current time in milliseconds, so every
 * call makes a fresh one, and Cleanup is given that file to keep. Both commands read the queue
 * through the same DAO and ask the selector for the executor named DATABASE.
 */
package ru.pelraro.logic.cmd;

import android.content.Context;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.content.MailAttacheEntry;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * The debug information a feedback mail attaches: the app's settings and its send queue, written
 * to a file in the cache's debug_info folder. Cleanup deletes the files there that no mail on the
 * queue attaches any more, except the one just handed over.
 */
public class DebugInfoCmd extends BaseCommand<File, File> {
    private final Context context;

    private DebugInfoCmd(Context context, File file) {
        super(file);
        // The application context is held instead of the caller's, so a command that outlives a
        // screen does not keep that screen alive.
        this.context = context.getApplicationContext();
    }

    static File getDirectory(Context context) {
        return new File(context.getCacheDir(), "debug_info");
    }

    public static DebugInfoCmd collect(Context context) {
        return new DebugInfoCmd(context, new File(getDirectory(context), "debug_info_" + System.currentTimeMillis() + ".txt"));
    }

    @Override
    protected File onExecute(CommandParams selector) {
        File file = getParams();
        // mkdirs creates the debug_info folder on first use. Its result is ignored; a folder that
        // still can't be made shows up as the FileWriter's IOException.
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file)) {
            out.write("Settings:\n");
            for (Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(context).getAll().entrySet()) {
                out.write(entry.getKey() + " = " + entry.getValue() + "\n");
            }
            out.write("Send queue:\n");
            for (SendMessagePersistParamsImpl mail : getQueue(context).queryForAll()) {
                out.write(mail.getId() + " " + mail.getLogin() + " " + mail.getState() + " " + mail.getDate()
                        + " " + mail.getErrorMessage() + "\n");
            }
        } catch (IOException | SQLException e) {
            // IO and database failures both leave the command as an unchecked
            // IllegalStateException. A partly written file stays behind for Cleanup to delete.
            throw new IllegalStateException(e);
        }
        return file;
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("DATABASE");
    }

    private static Dao<SendMessagePersistParamsImpl, Long> getQueue(Context context) throws SQLException {
        return MailContentProvider.getDao(context, SendMessagePersistParamsImpl.class);
    }

    /**
     * Deletes the debug files that no queued mail attaches, keeping the given one.
     */
    public static class Cleanup extends BaseCommand<File, Integer> {
        private final Context context;

        public Cleanup(Context context, File kept) {
            super(kept);
            this.context = context.getApplicationContext();
        }

        @Override
        protected Integer onExecute(CommandParams selector) {
            Set<String> attached = new HashSet<>();
            // The kept file starts the set, so it survives even while no queued mail attaches it
            // yet, for example just after collect and before its mail is enqueued.
            attached.add(getParams().getAbsolutePath());
            try {
                for (SendMessagePersistParamsImpl mail : getQueue(context).queryForAll()) {
                    for (MailAttacheEntry entry : mail.createAttachmentsEditor().getAttachments()) {
                        if (entry.getFilePath() != null) {
                            // Paths are compared in absolute form on both sides, so a relative
                            // attachment path still matches the listed file.
                            attached.add(new File(entry.getFilePath()).getAbsolutePath());
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            int deleted = 0;
            File[] files = getDirectory(context).listFiles();
            // listFiles returns null when the folder doesn't exist or can't be read. That counts
            // as nothing to delete, and the result is 0.
            for (File file : files == null ? new File[0] : files) {
                // Only files whose delete succeeds are counted, so the result is the number
                // actually removed.
                if (!attached.contains(file.getAbsolutePath()) && file.delete()) {
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        protected CodeExecutor selectCodeExecutor(CommandParams selector) {
            return selector.getSingleCommandExecutor("DATABASE");
        }
    }
}
