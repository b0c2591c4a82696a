/*
 * Reports that a folder could not be found by showing an important error that includes the
 * folder's name. Nothing is shown when the host is detached or the folder id has no name.
 */
package ru.pelraro.logic.content;

import android.content.Context;

import park.exchange.client.app.R;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.util.reporter.ErrorReporter;

public class FolderResolveProcessor extends AccessProcessor<FolderResolveProcessor.FolderResolveHost> {

    private static final long serialVersionUID = -2711567871651829727L;

    public void onCannotResolveFolder(long folderId) {
        FolderResolveHost host = getHost();
        if (host != null) {
            Context context = host.getContext();
            String folderName = MailBoxFolder.getName(context, folderId);
            if (folderName != null) {
                // The folder name is substituted into the cannot_find_folder format string.
                String message = context.getResources().getString(R.string.cannot_find_folder, folderName);
                ErrorReporter.from(context).error().withMessage(message).important().show();
            }
        }
    }

    public interface FolderResolveHost {
        Context getContext();
    }

}
