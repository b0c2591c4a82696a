/*
 * Each sync loads the account's address book with LoadAddressBookCommand and waits for it to
 * finish. Any exception or non-OK status counts as one I/O error, and the phone's data is left
 * untouched. On success, every raw contact of the account is deleted. Then one raw contact is
 * inserted per loaded Contact, each with a name row and an email row. All writes use sync-adapter
 * URIs, and each inserted contact is counted in the stats.
 */
package ru.pelraro.data.contact;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import java.util.List;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.LoadAddressBookCommand;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.data.cmd.server.ServerCommandEmailParams;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * Syncs an account's address book (authority park.exchange.client.app.contacts) into the phone's
 * contacts as raw contacts of the account, which address suggestions read with the phone's own
 * (SystemContactsProviderHelper with the app's accounts). Each sync replaces the account's raw
 * contacts with the server's; a failed load leaves them as they are.
 */
public class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {

    public ContactsSyncAdapter(Context context) {
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        CommandStatus<?> status;
        try {
            // get() blocks the sync thread until the command completes. An interruption or
            // execution failure ends the sync here as an I/O error.
            status = new LoadAddressBookCommand(getContext(), new ServerCommandEmailParams(
                    new MailboxContextFactory(new MailboxProfile(account.name))))
                    .execute(ArbiterProvider.getArbiter(getContext())).get();
        } catch (Exception e) {
            syncResult.stats.numIoExceptions++;
            return;
        }
        if (!ServerCommand.statusOK(status)) {
            syncResult.stats.numIoExceptions++;
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        Uri rawContacts = asSyncAdapter(ContactsContract.RawContacts.CONTENT_URI);
        // The delete runs only after the status check, so old contacts are removed only when a new
        // list is in hand. Deleting before inserting makes every sync a full replace rather than a
        // merge.
        resolver.delete(rawContacts, ContactsContract.RawContacts.ACCOUNT_TYPE + " = ? AND "
                + ContactsContract.RawContacts.ACCOUNT_NAME + " = ?", new String[]{account.type, account.name});
        @SuppressWarnings("unchecked")
        List<Contact> contacts = (List<Contact>) status.getData();
        for (Contact contact : contacts) {
            ContentValues raw = new ContentValues();
            raw.put(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type);
            raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, account.name);
            // insert returns the new raw contact's URI. Its last segment is the id that the data
            // rows attach to.
            long id = ContentUris.parseId(resolver.insert(rawContacts, raw));
            // Only the given name is written, into DATA1, which is the display name column of a
            // StructuredName row. Last name, nickname and phones are not synced.
            insertData(resolver, id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contact.getName());
            insertData(resolver, id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, contact.getEmail());
            syncResult.stats.numInserts++;
        }
    }

    private static void insertData(ContentResolver resolver, long rawContactId, String mimeType, String value) {
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        data.put(ContactsContract.Data.MIMETYPE, mimeType);
        // DATA1 holds the display name for a StructuredName row and the address for an Email row,
        // so one helper writes both kinds.
        data.put(ContactsContract.Data.DATA1, value);
        resolver.insert(asSyncAdapter(ContactsContract.Data.CONTENT_URI), data);
    }

    /**
     * The table's URI for a sync adapter: deleted rows go at once instead of being marked.
     */
    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
