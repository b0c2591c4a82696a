/*
 * Maps mail priority values to list icon settings. HIGH and LOW show an icon, while NORMAL shows
 * none and stores -1 where a resource id would go.
 */
package ru.pelraro.logic.content;

import android.support.annotation.NonNull;

import park.exchange.client.app.R;

public enum MailPriority {
    HIGH(R.drawable.ic_list_important, true),
    /**
     * -1 is not a resource id, so check isIconVisible before using getIconImageResId.
     */
    NORMAL(-1, false),
    LOW(R.drawable.ic_list_no_important, true);

    private final int mImageResId;
    private final boolean mVisible;

    MailPriority(int imageResId, boolean isVisible) {
        mImageResId = imageResId;
        mVisible = isVisible;
    }

    public int getIconImageResId() {
        return mImageResId;
    }

    public boolean isIconVisible() {
        return mVisible;
    }

    public static class MailPriorityFactory {

        @NonNull
        public MailPriority fromPriorityValue(int value) {
            // 1 maps to HIGH and 5 to LOW; any other value, such as 3 or 0, maps to NORMAL.
            switch (value) {
                case 1:
                    return HIGH;
                case 5:
                    return LOW;
                default:
                    return NORMAL;
            }
        }
    }
}
