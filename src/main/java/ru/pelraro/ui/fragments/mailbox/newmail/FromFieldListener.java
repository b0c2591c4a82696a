package ru.pelraro.ui.fragments.mailbox.newmail;

import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Asks for the contacts permission the first time the user enters an address field, so that the
 * field can suggest the phone's contacts; the answer reaches the fragment's
 * onRequestPermissionsResult, which then rebuilds the suggestions.
 */
public class FromFieldListener {
    private final Fragment fragment;
    private boolean asked;

    public FromFieldListener(Fragment fragment) {
        this.fragment = fragment;
    }

    public void onFieldEntered() {
        if (!asked && fragment.isAdded() && Permission.READ_CONTACTS.shouldBeRequested(fragment.getActivity())) {
            asked = true;
            fragment.requestPermissions(new String[]{Permission.READ_CONTACTS.getName()},
                    RequestCode.GET_CONTACTS_PERMISSION.id());
        }
    }
}
