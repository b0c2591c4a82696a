/*
 * Maps a Response's HTTP status to an error status carrying that Response: 400 gives BAD_REQUEST,
 * 401 and 403 give NO_AUTH, 500 and above give SERVER_ERROR, and anything else a plain ERROR.
 * ERROR_NETWORK stands for a request that never reached the server.
 */
package ru.pelraro.network;

import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * The failures of a request, from its HTTP status; each carries the server's answer.
 */
public class NetworkCommandStatus {
    private NetworkCommandStatus() {
    }

    public static CommandStatus<?> fromResponse(NetworkCommand.Response response) {
        int code = response.getCode();
        if (code == 400) {
            return new BAD_REQUEST<>(response);
        } else if (code == 401 || code == 403) {
            return new NO_AUTH<>(response);
        } else if (code >= 500) {
            return new SERVER_ERROR<>(response);
        }
        // Codes such as 404 or 429 fall through to here, as does any code below 400 passed in.
        return new CommandStatus.ERROR<>(response);
    }

    public static class BAD_REQUEST<T> extends CommandStatus.ERROR<T> {
        public BAD_REQUEST(T data) {
            super(data);
        }
    }

    public static class NO_AUTH<T> extends CommandStatus.ERROR<T> {
        public NO_AUTH(T data) {
            super(data);
        }
    }

    public static class SERVER_ERROR<T> extends CommandStatus.ERROR<T> {
        public SERVER_ERROR(T data) {
            super(data);
        }
    }

    /**
     * The server could not be reached.
     */
    public static class ERROR_NETWORK<T> extends CommandStatus.ERROR<T> {
        public ERROR_NETWORK(T data) {
            super(data);
        }
    }
}
