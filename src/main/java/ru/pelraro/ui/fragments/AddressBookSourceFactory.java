package ru.pelraro.ui.fragments;

import android.app.Activity;

import java.util.Collections;

import ru.pelraro.data.contact.Contact;
import ru.pelraro.data.contact.SystemContactsProviderHelper;
import ru.pelraro.logic.content.Permission;

/**
 * Reads the phone's contacts that have an address; none while the contacts permission is missing.
 */
public class AddressBookSourceFactory {

    public static AddressBookSource create(Activity activity) {
        return new AddressBookSource(Permission.READ_CONTACTS.shouldBeRequested(activity)
                ? Collections.<Contact>emptyList()
                : SystemContactsProviderHelper.getSystemContacts(activity, true, false));
    }
}
