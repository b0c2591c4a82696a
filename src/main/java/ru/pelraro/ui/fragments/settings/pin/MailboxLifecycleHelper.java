package ru.pelraro.ui.fragments.settings.pin;

/**
 * What a PIN fragment tells its screen: a wrong PIN, and the user's wish to log out instead.
 */
public interface MailboxLifecycleHelper {

    void showForgotPinDialog();

    void setForgotPinVisible(boolean visible);

    /**
     * After a wrong PIN the way out, "forgot PIN", is offered.
     */
    default void setErrorState(boolean error) {
        setForgotPinVisible(error);
    }

    /**
     * Logging out asks the same as a forgotten PIN.
     */
    default void onLogoutClicked() {
        showForgotPinDialog();
    }
}
