package ru.pelraro.mailbox.cmd;

/**
 * The outcome of a command, with the data it yields.
 */
public class CommandStatus<T> {
    private final T data;

    public CommandStatus(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public static class OK<T> extends CommandStatus<T> {
        public OK() {
            this(null);
        }

        public OK(T data) {
            super(data);
        }
    }

    /**
     * A failure; data is what the server said, where it said anything.
     */
    public static class ERROR<T> extends CommandStatus<T> {
        public ERROR() {
            this(null);
        }

        public ERROR(T data) {
            super(data);
        }
    }
}
