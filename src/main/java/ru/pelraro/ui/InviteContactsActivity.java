package ru.pelraro.ui;

import android.os.Bundle;

import park.exchange.client.app.R;

import ru.pelraro.ui.fragments.mailbox.InviteContactsFragment;

/**
 * Host of the invitations' contact chooser, which the welcome screen's share offer opens.
 */
public class InviteContactsActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite_contacts_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new InviteContactsFragment())
                    .commitNow();
        }
    }
}
