package ru.pelraro.logic.addressbook;

/**
 * Autocomplete adapter for address fields. For now it only holds the kinds of suggestion.
 */
public class AddressbookAutoCompleteAdapter {

    /**
     * Where a suggestion came from.
     */
    public enum SuggestionType {
        /**
         * The app's own address book.
         */
        ADDRESS_BOOK,
        /**
         * The phone's system contacts.
         */
        SYSTEM_CONTACTS
    }
}
