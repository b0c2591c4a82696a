package ru.pelraro.data.entities;

/**
 * An attempt to open a password-protected folder: the folder's id, the password typed, and the
 * message to show when the server refused it.
 */
public class MailBoxFolderLogin {
    private final long folderId;
    private final String password;
    private String errorMessage;

    public MailBoxFolderLogin(long folderId, String password) {
        this.folderId = folderId;
        this.password = password;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getPassword() {
        return password;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
