package ru.pelraro.ui.fragments.mailbox.newmail.filepicker;

/**
 * Where the picker's actions lead: the screens that return the chosen files to the mail.
 */
public interface FilePickerNavigator {
    void openFileBrowser();

    void openGallery();

    void takePhoto();

    void openOtherApp();

    void openCloud(String login);

    void openMoneyTransfer(String login);
}
