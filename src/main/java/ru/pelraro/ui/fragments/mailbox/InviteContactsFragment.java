/*
 * Collects the phone's contacts through a loader over the contacts data table, merging name and
 * address rows per raw contact and keeping only those with an address. On sharing, the chosen
 * contacts' addresses are sent in one invite command together with the content source. The parent
 * chooser supplies the flow, using this class's label and success message.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.content.Loader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.data.cmd.server.InviteContactsCommand;
import ru.pelraro.data.contact.Contact;
import ru.pelraro.mailbox.cmd.BaseCommand;

/**
 * The chooser of the new user's invitations: the phone's contacts that have an address, invited
 * to the mail service in the active account's name.
 */
public class InviteContactsFragment extends RegShareChooserFragment {

    @Override
    protected BaseCommand createShareCommand(List<Contact> contactsList) {
        // Order follows the chosen list; duplicate addresses are not removed here.
        List<String> emails = new ArrayList<>();
        for (Contact contact : contactsList) {
            emails.add(contact.getEmail());
        }
        return new InviteContactsCommand(getContext().getApplicationContext(),
                new InviteContactsCommand.Params(getContentSource(), emails));
    }

    @Override
    protected int getSuccessMessageRes() {
        return R.string.reg_share_invited;
    }

    @Override
    protected String getChooserLabel() {
        return getString(R.string.reg_share_chooser_label);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The application context keeps the loader from holding on to the fragment's activity.
        return new EmailContactsLoader(getContext().getApplicationContext());
    }

    /**
     * The contacts' names and addresses, one contact per raw contact that has an address.
     */
    private static class EmailContactsLoader extends ContactsLoader {

        EmailContactsLoader(Context context) {
            super(context);
        }

        @Override
        protected Uri getContentUri() {
            return ContactsContract.Data.CONTENT_URI;
        }

        @Override
        protected String[] getProjection() {
            // Column order matters: parseCursor reads raw contact id, mimetype, DATA1, DATA2 and
            // DATA3 by index 0 to 4.
            return new String[]{ContactsContract.Data.RAW_CONTACT_ID, ContactsContract.Data.MIMETYPE,
                    ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3};
        }

        @Override
        protected String getSelection() {
            // Only name and email rows are fetched, so every row is one of these two kinds.
            return ContactsContract.Data.MIMETYPE + " IN ('" + CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                    + "','" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "')";
        }

        @Override
        protected String getSortOrder() {
            // Sorting by raw contact id keeps each contact's rows together and fixes the order of
            // the result.
            return ContactsContract.Data.RAW_CONTACT_ID;
        }

        @Override
        protected Collection<Contact> parseCursor(Cursor cursor) {
            // The LinkedHashMap keeps first-seen order, so the result follows the cursor's sort.
            Map<Long, Contact> contacts = new LinkedHashMap<>();
            while (cursor.moveToNext()) {
                Contact contact = contacts.get(cursor.getLong(0));
                if (contact == null) {
                    contact = new Contact();
                    contacts.put(cursor.getLong(0), contact);
                }
                if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(1))) {
                    // For email rows DATA1 is the address; a raw contact with several addresses
                    // keeps the last one read.
                    contact.setEmail(cursor.getString(2));
                } else {
                    // For structured name rows DATA2 and DATA3 are the given and family names.
                    contact.setName(cursor.getString(3));
                    contact.setLastName(cursor.getString(4));
                }
            }
            // A raw contact with only a name row never gets an email and is dropped; for rows (7,
            // name), (7, email), (9, name) only contact 7 remains.
            List<Contact> withEmail = new ArrayList<>();
            for (Contact contact : contacts.values()) {
                if (contact.getEmail() != null) {
                    withEmail.add(contact);
                }
            }
            return withEmail;
        }
    }
}
