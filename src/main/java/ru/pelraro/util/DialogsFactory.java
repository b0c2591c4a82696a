package ru.pelraro.util;

import android.content.Context;

import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.dialogs.SaveAttachDialog;

/**
 * Makes the dialogs the screens share.
 */
public class DialogsFactory {
    private final Context context;

    private DialogsFactory(Context context) {
        this.context = context;
    }

    public static DialogsFactory from(Context context) {
        return new DialogsFactory(context);
    }

    /**
     * Asks to save a file to the default folder.
     */
    public BaseDialogFragment createSaveDialog() {
        return SaveAttachDialog.newInstance(DirectoryRepository.from(context).getDefaultSaveDir().getPath());
    }
}
