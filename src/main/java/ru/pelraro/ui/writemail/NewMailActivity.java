package ru.pelraro.ui.writemail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import park.exchange.client.app.R;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.OnBackPressedHandler;
import ru.pelraro.ui.fragments.mailbox.newmail.EditNewMailFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.FilledWithWebViewMailFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment;

/**
 * The new mail screen: hosts NewMailFragment, which closes it once the mail is queued. The
 * compose action and the new-mail-with-photo and with-sticker intents open it; the open message's
 * reply and forward open it filled in (FilledWithWebViewMailFragment), a tap on a mail in the
 * outbox to edit that mail (EditNewMailFragment).
 */
public class NewMailActivity extends BaseMailActivity implements NewMailFragment.FinishListener {
    private static final String FRAGMENT_TAG = "new_mail";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment(), FRAGMENT_TAG).commit();
        }
    }

    /**
     * A queued mail to edit, or a reply or forward, comes filled in; otherwise the form starts
     * empty.
     */
    protected NewMailFragment createFragment() {
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey("send_mail_persist_params_id")) {
            return EditNewMailFragment.newInstance(args);
        }
        if (args != null && args.containsKey("sending_mode_message_id")) {
            return FilledWithWebViewMailFragment.newInstance(args);
        }
        return new NewMailFragment();
    }

    /**
     * Each toolbar action shows its title beside its icon, a plain shape that a narrow toolbar
     * would show alone.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shown = super.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Button button = new Button(getSupportActionBar().getThemedContext(), null, R.attr.actionButtonStyle);
            button.setId(item.getItemId());
            button.setText(item.getTitle());
            button.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            button.setOnClickListener(view -> menu.performIdentifierAction(item.getItemId(), 0));
            item.setActionView(button);
        }
        return shown;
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
