package ru.pelraro.ui.attachmentsgallery;

/**
 * A page of the attachments gallery: it hears when it becomes the page shown and when it stops
 * being it, and handles the back key while shown (true when it did).
 */
public interface AttachPage {
    void onBecomeVisible();

    void onBecomeInvisible();

    boolean onBackPressed();
}
