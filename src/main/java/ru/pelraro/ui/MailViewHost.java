package ru.pelraro.ui;

/**
 * The screen that shows a message's view.
 */
public interface MailViewHost {
    /**
     * The actions on the open message changed.
     */
    void refreshMailViewMenu();

    void onPageLoaded(boolean pageLoaded);

    /**
     * Closes the open message; false when none was open.
     */
    boolean closeMailView();
}
