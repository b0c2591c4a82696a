/*
 * Lists the transaction categories a mail item may carry. Six of them hold a TransactionInfo with
 * title, color and icon resources and a lowercase key, while NEWS_LETTER and NO_CATEGORIES hold
 * none. Each constant overrides toString with a lowercase name. from parses a constant name
 * case-insensitively, and getVisibilityRestrictedCategories returns the two categories without
 * info.
 */
package ru.pelraro.logic.content;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import park.exchange.client.app.R;

public enum MailItemTransactionCategory {

    /**
     * For ORDER, the key, the info's toString and the constant's toString are all "order".
     */
    ORDER(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_order;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_order;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_order;
        }

        @Override
        public String getKey() {
            return "order";
        }

        @Override
        public String toString() {
            return "order";
        }
    }) {
        @Override
        public String toString() {
            return "order";
        }
    },

    /**
     * Uses the mrk_travels icon and the transaction_travel color, with key "travel".
     */
    TRAVEL(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_travel;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_travel;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_travels;
        }

        @Override
        public String getKey() {
            return "travel";
        }

        @Override
        public String toString() {
            return "travel";
        }
    }) {
        @Override
        public String toString() {
            return "travel";
        }
    },

    /**
     * Uses the mrk_finance icon and the transaction_finance color, with key "finance".
     */
    FINANCE(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_finance;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_finance;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_finance;
        }

        @Override
        public String getKey() {
            return "finance";
        }

        @Override
        public String toString() {
            return "finance";
        }
    }) {
        @Override
        public String toString() {
            return "finance";
        }
    },

    /**
     * Uses the mrk_registration icon and the transaction_registration color, with key
     * "registration".
     */
    REGISTRATION(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_registration;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_registration;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_registration;
        }

        @Override
        public String getKey() {
            return "registration";
        }

        @Override
        public String toString() {
            return "registration";
        }
    }) {
        @Override
        public String toString() {
            return "registration";
        }
    },

    /**
     * Note the plural resource names (transaction_events, mrk_events) against the singular key
     * "event".
     */
    EVENT(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_event;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_events;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_events;
        }

        @Override
        public String getKey() {
            return "event";
        }

        @Override
        public String toString() {
            return "event";
        }
    }) {
        @Override
        public String toString() {
            return "event";
        }
    },

    /**
     * The FEES info object keeps the default toString; only the constant's toString returns
     * "fees".
     */
    FEES(new TransactionInfo() {

        @Override
        public int getTitleResId() {
            return R.string.transaction_category_fees;
        }

        @Override
        public int getColorResId() {
            return R.color.transaction_fees;
        }

        @Override
        public int getIconResId() {
            return R.drawable.mrk_fees;
        }

        @Override
        public String getKey() {
            return "fees";
        }
    }) {
        @Override
        public String toString() {
            return "fees";
        }
    },

    /**
     * No info, so getTransactionInfo returns null for this constant and callers must check for it.
     */
    NEWS_LETTER(null) {
        @Override
        public String toString() {
            // The toString differs from the constant name: from("newsletter") uppercases to
            // "NEWSLETTER", which does not equal "NEWS_LETTER", so it throws.
            return "newsletter";
        }
    },

    /**
     * Also has no info, so getTransactionInfo returns null here as well.
     */
    NO_CATEGORIES(null) {
        @Override
        public String toString() {
            return "no_categories";
        }
    };

    /**
     * A fixed-size list shared by every caller: add and remove throw, but set would change what
     * later callers see.
     */
    private static List<MailItemTransactionCategory> sVisibilityRestrictedItems = Arrays.asList(NO_CATEGORIES, NEWS_LETTER);
    private final TransactionInfo mTransactionInfo;

    MailItemTransactionCategory(@Nullable TransactionInfo transactionInfo) {
        mTransactionInfo = transactionInfo;
    }

    public TransactionInfo getTransactionInfo() {
        return mTransactionInfo;
    }

    /**
     * Matches on the enum name, not on toString or the key. For example, "Travel" becomes "TRAVEL"
     * and returns TRAVEL. An unknown name throws NoSuchElementException, and a null value throws
     * at toUpperCase. The English locale keeps the uppercasing the same on every device locale.
     */
    public static MailItemTransactionCategory from(String value) {
        String upperCaseValue = value.toUpperCase(Locale.ENGLISH);
        for (MailItemTransactionCategory category : values()) {
            if (category.name().equals(upperCaseValue)) {
                return category;
            }
        }
        throw new NoSuchElementException(value);
    }

    public static List<MailItemTransactionCategory> getVisibilityRestrictedCategories() {
        return sVisibilityRestrictedItems;
    }

    /**
     * Display resources and a key for one category; only the six categories with info provide it.
     */
    public static abstract class TransactionInfo {
        public abstract int getTitleResId();

        public abstract int getColorResId();

        public abstract int getIconResId();

        public abstract String getKey();
    }
}
