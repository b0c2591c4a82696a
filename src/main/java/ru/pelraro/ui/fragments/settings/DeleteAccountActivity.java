/*
 * Hosts DeleteAccountFragment over the whole content area. createIntent stores the login under
 * "account_login" in the intent.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.mailbox.DeleteAccountFragment;

/**
 * Deleting the account in the "account_login" extra.
 */
public class DeleteAccountActivity extends BaseMailActivity {

    public static Intent createIntent(Context context, String account) {
        return new Intent(context, DeleteAccountActivity.class).putExtra("account_login", account);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on first creation. After a rebuild the fragment manager restores the fragment,
        // and replacing it again would drop the restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new DeleteAccountFragment()).commit();
        }
    }
}
