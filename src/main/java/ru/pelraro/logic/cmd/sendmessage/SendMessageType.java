package ru.pelraro.logic.cmd.sendmessage;

/**
 * What kind of mail is written; its analytics name goes with the send events.
 */
public enum SendMessageType {
    NEW_MAIL("new"),
    REPLY("reply"),
    FORWARD("forward");

    private final String analyticsName;

    SendMessageType(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }
}
