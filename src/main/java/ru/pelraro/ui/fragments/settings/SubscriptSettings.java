package ru.pelraro.ui.fragments.settings;

/**
 * The per-mailbox subscript (the line appended to sent mail).
 */
public class SubscriptSettings {
    private SubscriptSettings() {
    }

    /**
     * The default shared preferences key of one mailbox's subscript.
     */
    public static String getPreferenceKey(String login) {
        return "subscript_" + login;
    }
}
