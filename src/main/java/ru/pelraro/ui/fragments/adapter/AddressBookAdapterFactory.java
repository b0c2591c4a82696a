package ru.pelraro.ui.fragments.adapter;

import android.app.Activity;

import ru.pelraro.logic.addressbook.AddressBookAdapter;
import ru.pelraro.ui.fragments.AddressBookSource;

/**
 * Builds an address field's suggestions over a source, already matched to the text typed so far.
 */
public class AddressBookAdapterFactory {

    public static AddressBookAdapter create(Activity activity, AddressBookSource source, String filterText) {
        return new AddressBookAdapter(activity, source, filterText);
    }
}
