/*
 * On a successful save of all attachments of a mail, shows a message naming the folder they were
 * saved to. Gathering and saving the files happens in AbstractSaveAttachesEvent, and this class
 * only reacts to its success callback.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.util.reporter.ErrorReporter;

public class SaveAllAttachesEvent<T extends BaseMailFragment> extends AbstractSaveAttachesEvent<T> {

    private static final long serialVersionUID = -5454682494355732133L;

    public SaveAllAttachesEvent(T target,
                                Collection<AttachInformation> attaches,
                                String mailId,
                                String privateFolderPath,
                                String publicFolderPath) {
        super(target, attaches, mailId, privateFolderPath, publicFolderPath);
    }

    @Override
    public void onSuccessComplete(@NonNull T target, String path, Map<String, File> fileMap) {
        showSavedToast(path, target);
    }

    private void showSavedToast(String path, T target) {
        // The path is put into the all_attaches_saved string through String.format; the message is
        // shown through ErrorReporter's error builder, using the application context.
        String message = String.format(target.getResources().getString(R.string.all_attaches_saved), path);
        ErrorReporter.from(target.getContext().getApplicationContext())
                .error()
                .withMessage(message)
                .show();
    }
}
