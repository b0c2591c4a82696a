/*
 * Progress dialog for saving one or more attachments to cloud storage. Both factories store the
 * attachments as an ArrayList under "ext_attaches" along with a plural-aware title, and the base
 * class gets them through getAttaches. The summary and display time depend on whether every
 * attachment was saved: all saved gives the full-success text for 1500, fewer gives the partial
 * text for 2750. The result is anchored to the activity's content view.
 */
package ru.pelraro.ui.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.IdRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.MailMessageContent;

public class SaveToCloudAttachesProgress extends SaveToCloudBaseProgress {
    @Override
    protected Collection<Attach> getAttaches() {
        return getAttachList();
    }

    @Override
    protected int getResultDuration(List<String> savedFileNames) {
        // For example, 3 of 3 saved gives 1500, and 2 of 3 gives 2750.
        return savedFileNames.size() == getAttachList().size() ? 1500 : 2750;
    }

    public static SaveToCloudBaseProgress newInstance(Resources resources, MailMessageContent content) {
        SaveToCloudBaseProgress dialog = new SaveToCloudAttachesProgress();
        // Only attachments with the ATTACHMENT disposition are included, and their count picks the
        // plural form of the title.
        Collection<Attach> attaches = content.getAttachList(Attach.Disposition.ATTACHMENT);
        Bundle args = createProgressArguments(0, resources.getQuantityString(R.plurals.saving_to_cloud, attaches.size()));
        // The list is wrapped in an ArrayList so it can be stored as Serializable and cast back to
        // List in getAttachList.
        args.putSerializable("ext_attaches", new ArrayList<Attach>(attaches));
        dialog.setArguments(args);
        return dialog;
    }

    public static SaveToCloudBaseProgress newInstance(Resources resources, Attach attachment) {
        SaveToCloudBaseProgress dialog = new SaveToCloudAttachesProgress();
        String title = resources.getQuantityString(R.plurals.saving_to_cloud, 1);
        ArrayList<Attach> attaches = new ArrayList<>();
        attaches.add(attachment);
        Bundle args = createProgressArguments(0, title);
        args.putSerializable("ext_attaches", new ArrayList<Attach>(attaches));

        dialog.setArguments(args);
        return dialog;
    }

    private List<Attach> getAttachList() {
        return (List<Attach>) getArguments().getSerializable("ext_attaches");
    }

    @Override
    protected String buildResultSummary(List<String> savedFileNames, String folderName) {
        if (savedFileNames.size() == getAttachList().size()) {
            return getResources().getQuantityString(R.plurals.save_to_cloud_completed_full,
                    getAttachList().size(), folderName);
        } else {
            // For example, two of three files saved to a folder "Docs" fill the partial text with
            // 2, 3 and "Docs".
            return getString(R.string.save_to_cloud_completed_part,
                    savedFileNames.size(), getAttachList().size(), folderName);
        }
    }

    @Override
    @IdRes
    protected int getAnchorViewId() {
        return android.R.id.content;
    }
}
