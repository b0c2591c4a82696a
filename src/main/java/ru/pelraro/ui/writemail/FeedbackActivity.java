package ru.pelraro.ui.writemail;

import ru.pelraro.ui.fragments.mailbox.newmail.FeedbackFragment;
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailFragment;

/**
 * The feedback screen that the settings hub's entry and "contact support" open: the new mail
 * screen hosting FeedbackFragment, which closes it once the feedback mail is queued.
 */
public class FeedbackActivity extends NewMailActivity {

    @Override
    protected NewMailFragment createFragment() {
        return FeedbackFragment.newInstance();
    }
}
