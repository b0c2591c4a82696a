package ru.pelraro.ui.fragments.mailbox;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a new or changed filter holds: its senders, the folder their mail goes to, whether it is
 * marked read, and the folders whose mail the filter is applied to at once (none unless set).
 */
public class FilterParameters implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> fromEmails = new ArrayList<>();
    private long folderId;
    private boolean markAsRead;
    private Long[] applyToFolders = new Long[0];

    public List<String> getFromEmails() {
        return fromEmails;
    }

    public long getFolderId() {
        return folderId;
    }

    public boolean isMarkAsRead() {
        return markAsRead;
    }

    public Long[] getApplyToFolders() {
        return applyToFolders;
    }

    public static class Builder {
        private final FilterParameters parameters = new FilterParameters();

        public Builder setFromEmails(List<String> fromEmails) {
            parameters.fromEmails = new ArrayList<>(fromEmails);
            return this;
        }

        public Builder setFolderId(long folderId) {
            parameters.folderId = folderId;
            return this;
        }

        public Builder setMarkAsRead(boolean markAsRead) {
            parameters.markAsRead = markAsRead;
            return this;
        }

        public Builder setApplyToFolders(Long[] folders) {
            parameters.applyToFolders = folders;
            return this;
        }

        public FilterParameters build() {
            return parameters;
        }
    }
}
