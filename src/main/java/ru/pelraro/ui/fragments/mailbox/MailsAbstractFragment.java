package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.MailViewHost;
import ru.pelraro.ui.fragments.adapter.MailListAdapter;

/**
 * A list of messages. A tap opens a message through the activity (a MailListAdapter.Host) and
 * marks it the current one; a long tap starts the edit mode, where taps check messages, and which
 * back, the drawer or emptying the checks ends. The activity's menu follows the edit mode.
 */
public abstract class MailsAbstractFragment extends BaseMailFragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private ListView list;
    private MailListAdapter adapter;
    private HeaderInfo currentHeader;
    private boolean editMode;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        list = (ListView) inflater.inflate(R.layout.fragment_mails, container, false);
        adapter = new MailListAdapter(getContext());
        adapter.setSelected(currentHeader);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
        return list;
    }

    /**
     * Sets the title of the action bar for what the list shows.
     */
    public abstract void updateActionBar();

    protected void setHeaders(List<HeaderInfo> headers) {
        adapter.setHeaders(headers);
    }

    @Nullable
    public HeaderInfo getCurrentHeader() {
        return currentHeader;
    }

    public void setSelectedHeader(HeaderInfo header) {
        currentHeader = header;
        if (adapter != null) {
            adapter.setSelected(header);
        }
    }

    public boolean isInEditMode() {
        return editMode;
    }

    /**
     * The headers checked in the edit mode.
     */
    protected List<HeaderInfo> getCheckedHeaders() {
        List<HeaderInfo> checked = new ArrayList<>();
        SparseBooleanArray positions = list.getCheckedItemPositions();
        for (int i = 0; positions != null && i < positions.size(); i++) {
            if (positions.valueAt(i)) {
                checked.add(adapter.getItem(positions.keyAt(i)));
            }
        }
        return checked;
    }

    protected void leaveEditMode() {
        if (editMode) {
            editMode = false;
            getActivity().invalidateOptionsMenu();
            list.clearChoices();
            list.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (editMode) {
            if (list.getCheckedItemCount() == 0) {
                leaveEditMode();
            }
        } else {
            HeaderInfo header = adapter.getItem(position);
            setSelectedHeader(header);
            if (getActivity() instanceof MailListAdapter.Host) {
                ((MailListAdapter.Host) getActivity()).onHeaderClick(header);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!editMode) {
            editMode = true;
            list.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            getActivity().invalidateOptionsMenu();
        }
        list.setItemChecked(position, true);
        return true;
    }

    /**
     * True when back only ended the edit mode or closed the message opened from the list.
     */
    public boolean onBackPressed() {
        boolean wasEditMode = editMode;
        leaveEditMode();
        return wasEditMode || ((MailViewHost) getActivity()).closeMailView();
    }

    public void onDrawerOpened() {
        leaveEditMode();
    }
}
