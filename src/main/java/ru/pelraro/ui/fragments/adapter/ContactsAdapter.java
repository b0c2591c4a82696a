/*
 * Holds a contact list and shows each contact as a checkable row with its name, last name and
 * address. Selection is kept on the Contact objects themselves, so selectAll, the checked state
 * and getSelectedContacts all act on the same instances the caller passed in.
 */
package ru.pelraro.ui.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.data.contact.Contact;

/**
 * The phone's contacts as a list to pick from: name and address, checked when selected.
 */
public class ContactsAdapter extends BaseAdapter {
    private final Context context;
    private final List<Contact> contacts = new ArrayList<>();

    public ContactsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the elements into this adapter's own list, so later adds or removals on the caller's
     * list do not reach it, while changes to the contacts themselves do.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts.clear();
        this.contacts.addAll(contacts);
        notifyDataSetChanged();
    }

    public void clearContacts() {
        contacts.clear();
        notifyDataSetChanged();
    }

    public Contact getContact(int position) {
        return contacts.get(position);
    }

    /**
     * Keeps list order; the result is empty when nothing is selected.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> selected = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.isSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    /**
     * Marks every held contact; clearContacts later drops them from the list but leaves their
     * flags as set here.
     */
    public void selectAll() {
        for (Contact contact : contacts) {
            contact.setSelected(true);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are row positions, not contact ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false));
        Contact contact = getContact(position);
        // The name, last name and address fill the contact_item format string in this order.
        view.setText(context.getString(R.string.contact_item, contact.getName(), contact.getLastName(), contact.getEmail()));
        // Set on every bind, so a recycled row never keeps the check of the contact it showed
        // before.
        view.setChecked(contact.isSelected());
        return view;
    }
}
