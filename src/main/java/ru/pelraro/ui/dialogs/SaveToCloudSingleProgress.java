/*
 * Progress dialog for saving a single attachment to the cloud. The attachment is stored under
 * "ext_attach" and handed to the base class as a one-element list. Success is always reported with
 * the one-file text for 1500, anchored to the snackbar_anchor view.
 */
package ru.pelraro.ui.dialogs;

import android.os.Bundle;
import android.support.annotation.IdRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Attach;

public class SaveToCloudSingleProgress extends SaveToCloudBaseProgress {
    @Override
    protected Collection<Attach> getAttaches() {
        // A new list is built on each call.
        ArrayList<Attach> attaches = new ArrayList<>();
        attaches.add(getAttach());
        return attaches;
    }

    public static SaveToCloudBaseProgress newInstance(Attach attach) {
        SaveToCloudBaseProgress dialog = new SaveToCloudSingleProgress();
        Bundle args = createProgressArguments(0, R.string.saving_to_cloud_one);
        args.putSerializable("ext_attach", attach);
        dialog.setArguments(args);
        return dialog;
    }

    private Attach getAttach() {
        return (Attach) getArguments().getSerializable("ext_attach");
    }

    @Override
    protected String buildResultSummary(List<String> savedFileNames, String folderName) {
        // The saved file names are ignored; only the folder name fills the text.
        return getString(R.string.save_to_cloud_completed_full_one, folderName);
    }

    @Override
    protected int getResultDuration(List<String> savedFileNames) {
        return 1500;
    }

    @Override
    @IdRes
    protected int getAnchorViewId() {
        return R.id.snackbar_anchor;
    }
}
