/*
 * Defines the three meta-thread categories, each tied through its CategoryInfo to a folder id and
 * to icon, color and title resources. from finds the category for a folder id.
 * getAvailableCategories keeps the categories whose folder is both enabled in the configuration
 * and present in the meta-threads cache.
 */
package ru.pelraro.logic.content;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import park.exchange.client.app.R;

import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.cache.MetaThreadsCache;
import ru.pelraro.logic.content.impl.CommonDataManager;

public enum MetaThreadCategory {
    SOCIALS(new CategoryInfo() {
        @Override
        public int getIconResId() {
            return R.drawable.ic_category_social;
        }

        @Override
        public int getColorResId() {
            return R.color.metathread_socials;
        }

        @Override
        public int getTitleResId() {
            return R.string.social_meta_thread_folder;
        }

        @Override
        public long getFolderId() {
            return 500011L;
        }

        @Override
        public String toString() {
            return "socials";
        }
    }),
    MAILINGS(new CategoryInfo() {
        @Override
        public int getIconResId() {
            return R.drawable.ic_category_mailings;
        }

        @Override
        public int getColorResId() {
            return R.color.metathread_mailings;
        }

        @Override
        public int getTitleResId() {
            return R.string.newsletters_meta_thread_folder;
        }

        @Override
        public long getFolderId() {
            return 500013L;
        }

        @Override
        public String toString() {
            return "mailings";
        }
    }),
    SALES(new CategoryInfo() {
        @Override
        public int getIconResId() {
            return R.drawable.ic_category_discounts;
        }

        @Override
        public int getColorResId() {
            return R.color.metathread_sales;
        }

        @Override
        public int getTitleResId() {
            return R.string.discounts_meta_thread_folder;
        }

        @Override
        public long getFolderId() {
            return 500012L;
        }

        @Override
        public String toString() {
            return "sales";
        }
    }),;

    private CategoryInfo mCategoryInfo;

    /**
     * Every constant passes a non-null info, and both from and getAvailableCategories call methods
     * on it without a null check.
     */
    MetaThreadCategory(@Nullable CategoryInfo info) {
        mCategoryInfo = info;
    }

    public CategoryInfo getCategoryInfo() {
        return mCategoryInfo;
    }

    /**
     * A linear scan over the three constants; returns null when no folder id matches.
     */
    @Nullable
    public static MetaThreadCategory from(long folderId) {
        for (MetaThreadCategory category : values()) {
            if (category.getCategoryInfo().getFolderId() == folderId) {
                return category;
            }
        }

        return null;
    }

    public static Set<MetaThreadCategory> getAvailableCategories(Context context) {
        MetaThreadsCache metaThreadsCache = CommonDataManager.from(context).getCaches().getMetaThreadsCache();
        Configuration configuration = ConfigProvider.from(context).getConfiguration();
        // The enabled folders are copied into a HashSet so each lookup in the loop takes constant
        // time.
        Set<Long> availableFolders = new HashSet<>(configuration.getEnabledMetaThreadFolders());
        // An EnumSet iterates in declaration order: SOCIALS, MAILINGS, SALES.
        Set<MetaThreadCategory> categories = EnumSet.noneOf(MetaThreadCategory.class);

        for (MetaThreadCategory category : MetaThreadCategory.values()) {
            CategoryInfo categoryInfo = category.getCategoryInfo();
            long folderId = categoryInfo.getFolderId();
            // Both conditions must hold: a folder enabled in the configuration but absent from the
            // cache is left out, and so is a cached folder that is not enabled.
            if (availableFolders.contains(folderId) && metaThreadsCache.getMetaThreadFolder(folderId) != null) {
                categories.add(category);
            }
        }
        return categories;
    }

    /**
     * Display resources and the folder id for one meta-thread category.
     */
    public interface CategoryInfo {
        @DrawableRes int getIconResId();

        @ColorRes int getColorResId();

        @StringRes int getTitleResId();

        long getFolderId();
    }
}
