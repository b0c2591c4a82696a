package ru.pelraro.ui.fragments.settings;

import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.ui.dialogs.ActionListDialog;

/**
 * Lists the photo sources; the chosen one goes back with the profile the photo is for (null when
 * there is no account yet, as in registration).
 */
public class ChoosePhotoDialog extends ActionListDialog {

    public static ChoosePhotoDialog newInstance(int titleResId, MailboxProfile profile, ChoosePhotoActions[] actions) {
        Bundle args = new Bundle();
        args.putInt("title_res_id", titleResId);
        args.putSerializable("actions", actions);
        args.putSerializable("EXTRA_PROFILE", profile);
        ChoosePhotoDialog dialog = new ChoosePhotoDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPrepareResult(Intent data, int itemId) {
        data.putExtra("EXTRA_PROFILE", getArguments().getSerializable("EXTRA_PROFILE"));
    }
}
