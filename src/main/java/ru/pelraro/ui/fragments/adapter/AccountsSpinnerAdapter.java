/*
 * Lists the mailbox profiles, fetched from CommonDataManager when the adapter is built, by login
 * for a spinner. The closed spinner shows only the login; the drop-down also marks the selected
 * row as activated and, when a position is fixed, disables every other row. Callers find a row
 * with indexOfLogin and pass that index to setSelected or setFixedPosition.
 */
package ru.pelraro.ui.fragments.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * The signed-in accounts for the action bar's sender spinner. A fixed position leaves only that
 * account selectable (a money transfer binds the mail to its account).
 */
public class AccountsSpinnerAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Fetched once in the constructor and only read afterwards.
     */
    private final List<MailboxProfile> accounts;
    /**
     * Starts at 0, so the first row is activated until setSelected is called.
     */
    private int selected;
    /**
     * -1 means nothing is fixed and every row is enabled.
     */
    private int fixedPosition = -1;

    public AccountsSpinnerAdapter(Activity activity) {
        this.activity = activity;
        accounts = CommonDataManager.from(activity).getMailboxProfiles();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the first index whose login equals the given one, or -1 when none does.
     */
    public int indexOfLogin(String login) {
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).getLogin().equals(login)) {
                return i;
            }
        }
        return -1;
    }

    public void setSelected(int position) {
        selected = position;
        notifyDataSetChanged();
    }

    public void setFixedPosition(int position) {
        fixedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // E.g. fixedPosition 1 enables only row 1; with -1 every row is enabled.
        return fixedPosition < 0 || position == fixedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Enabled and activated states are applied only to drop-down rows; the closed view from
        // getView shows just the text.
        View view = bind(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
        view.setEnabled(isEnabled(position));
        view.setActivated(position == selected);
        return view;
    }

    /**
     * A given convertView is cast to TextView and reused as is; the layout argument matters only
     * when a new view is inflated.
     */
    private View bind(int layout, int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(layout, parent, false));
        view.setText(accounts.get(position).getLogin());
        return view;
    }
}
