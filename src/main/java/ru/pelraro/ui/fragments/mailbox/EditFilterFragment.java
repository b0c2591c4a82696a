/*
 * Reuses the new-filter form, adding a filter id to its arguments. On a first start it requests
 * the filter, and the callback fills the sender chips, the target folder and the mark-as-read box,
 * then refreshes the menu. Save opens an update progress dialog with the form's parameters and the
 * id instead of creating a filter.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import park.exchange.client.app.R;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.GetFilterEvent;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.BaseProgressDialog;
import ru.pelraro.ui.dialogs.UpdateFilterProgress;
import ru.pelraro.ui.fragments.mailbox.newmail.RecipientChip;

/**
 * The filter screen in edit mode: on a fresh start it loads the filter from the server into the
 * form, and Save changes the filter there.
 */
public class EditFilterFragment extends NewFilterFragment implements GetFilterEvent.FilterListener {

    public static Fragment newInstance(String account, long filterId) {
        Fragment fragment = new EditFilterFragment();
        Bundle args = new Bundle();
        args.putString("account_name", account);
        // The id travels as a string because the load event and the update dialog both take it as
        // one.
        args.putString("filter_id", String.valueOf(filterId));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null state means a first start; after recreation no load request is sent.
        if (savedInstanceState == null) {
            performAccess(new GetFilterEvent<>(this, getArguments().getString("filter_id"), getArguments().getString("account_name")));
        }
    }

    @Override
    public void onFilterLoaded(Filter filter) {
        // Chips are added to whatever the from view already holds; nothing is cleared first.
        for (String email : filter.getFromEmails()) {
            getFromView().addRecipient(new RecipientChip(email));
        }
        // The folder id is stored before its display name is set, so the form's own folder state
        // matches the shown name.
        setFolderId(filter.getFolderId());
        getFolderView().setText(MailBoxFolder.getName(getActivity(), filter.getFolderId()));
        getMarkAsReadBox().setChecked(filter.isMarkAsRead());
        // Rebuilds the menu now that the form holds the loaded values.
        invalidateMenu();
    }

    @Override
    protected void createFilter() {
        // The update dialog reports back under FILTER_ADDED_SUCCESS, the same request code the
        // create path uses, so the inherited result handling serves both.
        BaseProgressDialog dlg = UpdateFilterProgress.newInstance(getArguments().getString("account_name"),
                buildFilterParameters(), getArguments().getString("filter_id"));
        dlg.setTarget(this, RequestCode.FILTER_ADDED_SUCCESS);
        dlg.show(getFragmentManager(), "progress_dialog");
    }

    @Override
    protected int getTitleResId() {
        return R.string.edit_filter;
    }
}
