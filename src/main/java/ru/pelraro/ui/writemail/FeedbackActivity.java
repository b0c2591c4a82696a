package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.OnBackPressedHandler;
import ru.pelraro.ui.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment;

/**
 * The feedback screen that the settings hub's entry and "contact support" open: hosts
 * FeedbackFragment, which closes it once the feedback mail is queued.
 */
public class FeedbackActivity extends BaseMailActivity implements NewMailFragment.FinishListener {
    private static final String FRAGMENT_TAG = "feedback";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, FeedbackFragment.newInstance(), FRAGMENT_TAG).commit();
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
