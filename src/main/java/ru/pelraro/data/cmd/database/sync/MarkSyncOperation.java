package ru.pelraro.data.cmd.database.sync;

/**
 * A mark that is put on messages both on the server and in the local table; it carries the
 * unread flag the messages get.
 */
public enum MarkSyncOperation {
    UNSET_UNREAD(false);

    private final boolean unread;

    MarkSyncOperation(boolean unread) {
        this.unread = unread;
    }

    public boolean isUnread() {
        return unread;
    }
}
