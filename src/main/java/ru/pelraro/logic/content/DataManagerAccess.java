package ru.pelraro.logic.content;

/**
 * Base of the checks made on one mailbox's data.
 */
public abstract class DataManagerAccess {
    private final ContentDataManager dataManager;

    public DataManagerAccess(ContentDataManager dataManager) {
        this.dataManager = dataManager;
    }

    public ContentDataManager getDataManager() {
        return dataManager;
    }
}
