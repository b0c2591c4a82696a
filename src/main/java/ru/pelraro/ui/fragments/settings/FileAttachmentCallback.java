package ru.pelraro.ui.fragments.settings;

/**
 * Takes the photo a ChoosePhotoActions source gives: a file on the phone or another app's content.
 */
public interface FileAttachmentCallback {
    /**
     * The file the camera is about to write the photo to; its result names no file.
     */
    void setPhotoFilePath(String filePath);

    void attachFilePath(String filePath);

    void attachUriStream(String uri, long fileSize);
}
