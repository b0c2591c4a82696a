package ru.pelraro.logic.content;

/**
 * How an attachment travels: inside the mail, or as a link to a copy in the cloud.
 */
public enum UploadType {
    DEFAULT,
    CLOUD
}
