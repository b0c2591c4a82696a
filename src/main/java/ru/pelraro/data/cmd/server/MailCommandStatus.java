package ru.pelraro.data.cmd.server;

/**
 * What the server answers a mail command with.
 */
public class MailCommandStatus {

    private MailCommandStatus() {
    }

    /**
     * The errors the server names by a code (its "error" text), as a queued mail keeps them.
     */
    public enum SimpleErrorStatusFactory {
        INVALID_SEND_DATE;

        /**
         * The error of that code; null for an error the server names otherwise.
         */
        public static SimpleErrorStatusFactory get(String id) {
            for (SimpleErrorStatusFactory status : values()) {
                if (status.name().equals(id)) {
                    return status;
                }
            }
            return null;
        }
    }
}
