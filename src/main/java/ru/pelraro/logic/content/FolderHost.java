package ru.pelraro.logic.content;

import android.content.Context;

/**
 * The screen accesses run on: the processors an AccessHandler routes problems to.
 */
public interface FolderHost {
    Context getContext();

    AuthAccessProcessor getAuthAccessProcessor();

    AccessibilityExceptionProcessor getAccessibilityExceptionProcessor();

    FolderResolveProcessor getFolderResolveProcessor();
}
