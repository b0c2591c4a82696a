package ru.pelraro.logic.content;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * A folder as the drawer shows it: name, unread count, and whether it can be emptied (Spam and
 * Trash, while they hold messages).
 */
public class FolderItemModel {
    private final long id;
    private final String name;
    private final int unreadCount;
    private final int messagesCount;

    public FolderItemModel(MailBoxFolder folder) {
        id = folder.getId();
        name = folder.getName();
        unreadCount = folder.getUnreadMessagesCount();
        messagesCount = folder.getMessagesCount();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public boolean isCleanable() {
        return (id == MailBoxFolder.SPAM || id == MailBoxFolder.TRASH) && messagesCount > 0;
    }
}
