package ru.pelraro.ui.fragments.settings;

import android.os.Bundle;

import park.exchange.client.app.R;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.EditFilterFragment;
import ru.pelraro.ui.fragments.mailbox.NewFilterFragment;

/**
 * The filter screen, for the intent actions the filter list sends: a new filter of the account in
 * "account_name" (with the senders in "from_emails", if any), or the filter "filter_id" in edit
 * mode.
 */
public class NewFilterActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String account = getIntent().getStringExtra("account_name");
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
                    getString(R.string.action_edit_filter).equals(getIntent().getAction())
                            ? EditFilterFragment.newInstance(account, getIntent().getLongExtra("filter_id", -1))
                            : NewFilterFragment.newInstance(account, getIntent().getStringArrayExtra("from_emails")))
                    .commit();
        }
    }
}
