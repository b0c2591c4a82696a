package ru.pelraro.logic.content;

/**
 * Thrown when the folder an access works on can't be resolved for the mailbox.
 */
public class CannotResolveFolderException extends AccessibilityException {
    private static final long serialVersionUID = -1960371532386542727L;
    private final long folderId;

    public CannotResolveFolderException(long folderId) {
        super("cannot resolve folder " + folderId);
        this.folderId = folderId;
    }

    public long getFolderId() {
        return folderId;
    }
}
