package ru.pelraro.ui.dialogs;

import ru.pelraro.logic.content.FragmentAccessEvent;

/**
 * The access event of a filter progress dialog: when the access is refused or given up, the
 * dialog goes away.
 */
public abstract class FilterDialogFragmentAccessEvent<T extends BaseProgressDialog, C> extends FragmentAccessEvent<T, C> {
    private static final long serialVersionUID = 1L;

    protected FilterDialogFragmentAccessEvent(T progress) {
        super(progress);
    }

    @Override
    public boolean onCancelled() {
        onAccessDenied();
        return true;
    }

    @Override
    public void onAccessDenied() {
        T progress = getOwner();
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }
    }
}
