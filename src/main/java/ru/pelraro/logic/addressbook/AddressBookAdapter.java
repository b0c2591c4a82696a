/*
 * Backs an address field's dropdown with contacts from an AddressBookSource. match asks the source
 * for the text and sorts the result by how lately each address was picked through onEmailSelected.
 * The list of picks is shared between the UI thread and the filter's worker thread, so it is only
 * read or changed under its own lock. The filter builds a new list off the main thread and swaps
 * it into items in publishResults, which then refreshes the view.
 */
package ru.pelraro.logic.addressbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.data.contact.Contact;
import ru.pelraro.ui.fragments.AddressBookSource;
import ru.pelraro.utils.recipients.EmailToken;

/**
 * The contacts an address field suggests for the text typed: those whose address or name contains
 * it, the addresses picked lately first. A picked suggestion becomes "Name" <address> in the field.
 */
public class AddressBookAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    private final AddressBookSource source;
    /**
     * Picked addresses, most recent first, without duplicates; a lock on this list guards every
     * access.
     */
    private final List<String> selected = new ArrayList<>();
    /**
     * Replaced as a whole by publishResults rather than changed in place.
     */
    private List<Contact> items;

    public AddressBookAdapter(Context context, AddressBookSource source, String filterText) {
        inflater = LayoutInflater.from(context);
        this.source = source;
        // The dropdown starts with the matches for the text already in the field.
        items = match(filterText);
    }

    /**
     * The address was picked for a field: later suggestions put it first.
     */
    public void onEmailSelected(String email) {
        synchronized (selected) {
            // Removing before inserting keeps each address once: with [a, b], picking b gives [b,
            // a].
            selected.remove(email);
            selected.add(0, email);
        }
    }

    private List<Contact> match(String text) {
        final List<String> recent;
        synchronized (selected) {
            // A snapshot, so the sort below holds no lock while onEmailSelected may add a pick.
            recent = new ArrayList<>(selected);
        }
        List<Contact> found = source.find(text);
        Collections.sort(found, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                // Ranks are never negative, so the subtraction cannot overflow: 0 - MAX_VALUE is
                // -MAX_VALUE. Collections.sort is stable, so contacts never picked keep the
                // source's order after those picked.
                return rank(recent, a) - rank(recent, b);
            }
        });
        return found;
    }

    private static int rank(List<String> recent, Contact contact) {
        int index = recent.indexOf(contact.getEmail());
        // With recent [b@x, a@x], b@x ranks 0, a@x ranks 1 and any other address ranks
        // Integer.MAX_VALUE, last.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Contact getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across filtering.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both text views, so only a missing one is inflated.
        View view = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getDisplayName());
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getEmail());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // Runs on the filter's worker thread; a null constraint is searched as the empty
                // string.
                List<Contact> found = match(constraint == null ? "" : constraint.toString());
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the UI thread, so items is only swapped there.
                items = (List<Contact>) results.values;
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                Contact contact = (Contact) resultValue;
                return new EmailToken(contact.getDisplayName(), contact.getEmail()).toString();
            }
        };
    }
}
