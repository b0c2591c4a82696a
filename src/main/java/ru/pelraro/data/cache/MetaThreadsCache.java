package ru.pelraro.data.cache;

import android.content.Context;
import android.support.annotation.Nullable;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The active account's meta-thread folders, as the phone's copy of its folders (the folder table)
 * holds them.
 */
public class MetaThreadsCache {
    private final Context context;

    public MetaThreadsCache(Context context) {
        this.context = context;
    }

    /**
     * The active account's folder with this server id, or null when the account has none.
     */
    @Nullable
    public MailBoxFolder getMetaThreadFolder(long folderId) {
        try {
            return MailContentProvider.getFoldersDao(context).queryBuilder().where()
                    .eq("_id", folderId)
                    .and().eq("account", CommonDataManager.from(context).getActiveLogin())
                    .queryForFirst();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
