package ru.pelraro.logic.addressbook;

import ru.pelraro.data.contact.Contact;

/**
 * A contact offered while typing an address, tagged with the source it came from.
 */
public class ContactSuggestion {
    private final Contact contact;
    private final AddressbookAutoCompleteAdapter.SuggestionType type;

    public ContactSuggestion(Contact contact, AddressbookAutoCompleteAdapter.SuggestionType type) {
        this.contact = contact;
        this.type = type;
    }

    public Contact getContact() {
        return contact;
    }
}
