package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.OnBackPressedHandler;
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment;

/**
 * The new mail screen: hosts NewMailFragment, which closes it once the mail is queued. The
 * compose action and the new-mail-with-photo and with-sticker intents open it.
 */
public class NewMailActivity extends BaseMailActivity implements NewMailFragment.FinishListener {
    private static final String FRAGMENT_TAG = "new_mail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new NewMailFragment(), FRAGMENT_TAG).commit();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (!(fragment instanceof OnBackPressedHandler) || !((OnBackPressedHandler) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFinishRequested() {
        finish();
    }
}
