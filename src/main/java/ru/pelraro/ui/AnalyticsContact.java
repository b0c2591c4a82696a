package ru.pelraro.ui;

/**
 * The analytics value of the user's newsletter choice; an unknown choice is not reported.
 */
public class AnalyticsContact {
    private boolean skip;

    public String evaluate(Boolean allowed) {
        skip = allowed == null;
        return skip ? null : allowed ? "Allowed" : "Denied";
    }

    public boolean shouldSkip() {
        return skip;
    }
}
