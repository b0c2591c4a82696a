/*
 * Builds its one MetaThreadsCache at construction from the given context, so every getter call
 * returns that same instance.
 */
package ru.pelraro.data.cache;

import android.content.Context;

/**
 * The data manager's caches of account data.
 */
public class Caches {
    private final MetaThreadsCache metaThreadsCache;

    public Caches(Context context) {
        metaThreadsCache = new MetaThreadsCache(context);
    }

    public MetaThreadsCache getMetaThreadsCache() {
        return metaThreadsCache;
    }
}
