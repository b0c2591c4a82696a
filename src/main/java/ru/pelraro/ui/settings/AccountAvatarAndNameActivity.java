/*
 * Puts AccountAvatarAndNameFragment as the whole content of this activity.
 */
package ru.pelraro.ui.settings;

import android.os.Bundle;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.fragments.settings.AccountAvatarAndNameFragment;

/**
 * Hosts the accounts' names and avatars.
 */
public class AccountAvatarAndNameActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment, and replacing it would lose
        // its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AccountAvatarAndNameFragment()).commit();
        }
    }
}
