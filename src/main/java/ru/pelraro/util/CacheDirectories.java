package ru.pelraro.util;

import android.content.Context;

import java.io.File;

/**
 * Where the image caches live under the app's cache directory: one per account, the default
 * loader's and the shared loader's; and how the shared loader runs.
 */
public class CacheDirectories {
    private final File root;

    private CacheDirectories(File root) {
        this.root = root;
    }

    public static CacheDirectories from(Context context) {
        return new CacheDirectories(new File(context.getCacheDir(), "images"));
    }

    public File getAccountDir(String account) {
        return new File(root, "accounts/" + account);
    }

    public File getDefaultDir() {
        return new File(root, "default");
    }

    public File getSharedDir() {
        return new File(root, "shared");
    }

    public SharedLoaderConfig getSharedLoaderConfig() {
        return new SharedLoaderConfig("contact_images");
    }

    /**
     * The shared loader's setup: the executor it runs on, apart from the accounts' loaders.
     */
    public static class SharedLoaderConfig {
        private final String executorName;

        SharedLoaderConfig(String executorName) {
            this.executorName = executorName;
        }

        public String getExecutorName() {
            return executorName;
        }
    }
}
