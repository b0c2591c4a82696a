package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.ui.RequestCode;

/**
 * Confirms deleting the given filters, then runs DeleteFilterProgress for the account.
 */
public class DeleteFilterDialog extends TextResultDialog {
    private String[] filters;
    private String accountName;

    public static DeleteFilterDialog newInstance(String accountName, String... filters) {
        DeleteFilterDialog dialog = new DeleteFilterDialog();
        dialog.setArguments(createArguments(accountName, filters));
        return dialog;
    }

    /**
     * The filters are stored as a string array. A call with no filters stores an empty array.
     */
    protected static Bundle createArguments(String accountName, String... filters) {
        Bundle args = TextResultDialog.createResourceArguments(R.string.delete_filter, R.string.delete_filter_confirmation);
        args.putStringArray("filters", filters);
        args.putString("account_name", accountName);
        return args;
    }

    @Override
    protected void startDeleteFilter() {
        DeleteFilterProgress progress = DeleteFilterProgress.newInstance(accountName, filters);
        // Passes on this dialog's own request code, so the target sees the same code it used to
        // open it.
        progress.setTarget(getTargetFragment(), RequestCode.from(getTargetRequestCode()));
        getFragmentManager().beginTransaction().add(progress, "delete_filter_dialog").commitAllowingStateLoss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fields are read back from the arguments on every attach, so they are filled again
        // after the fragment is recreated.
        accountName = getArguments().getString("account_name");
        filters = getArguments().getStringArray("filters");
    }
}
