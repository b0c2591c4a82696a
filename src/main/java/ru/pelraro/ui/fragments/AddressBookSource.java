package ru.pelraro.ui.fragments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.pelraro.data.contact.Contact;

/**
 * The contacts that address suggestions and the address book are drawn from, sorted by name.
 */
public class AddressBookSource {
    private final List<Contact> contacts;

    public AddressBookSource(List<Contact> contacts) {
        this.contacts = new ArrayList<>(contacts);
        Collections.sort(this.contacts, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                return a.getDisplayName().compareToIgnoreCase(b.getDisplayName());
            }
        });
    }

    /**
     * The contacts whose address or name contains the text, case ignored; all of them for an
     * empty text.
     */
    public List<Contact> find(String text) {
        String needle = text.trim().toLowerCase(Locale.ROOT);
        List<Contact> found = new ArrayList<>();
        for (Contact contact : contacts) {
            if (contact.getEmail().toLowerCase(Locale.ROOT).contains(needle)
                    || contact.getDisplayName().toLowerCase(Locale.ROOT).contains(needle)) {
                found.add(contact);
            }
        }
        return found;
    }
}
