package ru.pelraro.ui.fragments.mailbox;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.AccessFragment;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Ties a dialog's presenter to the dialog's life. The presenter's accesses run on the activity
 * whose access holder the dialog is attached to, and wait for the next attach while it is not;
 * once the dialog is destroyed the waiting ones are dropped. The presenter's state goes with the
 * dialog's saved state.
 */
public class MailboxLifecycleHelper {
    private final List<AccessCallBack> waiting = new ArrayList<>();
    private Presenter presenter;
    private AccessFragment accessHolder;

    public void init(Presenter presenter, Bundle savedInstanceState) {
        this.presenter = presenter;
        if (savedInstanceState != null) {
            presenter.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onAttach(AccessFragment accessHolder) {
        this.accessHolder = accessHolder;
        List<AccessCallBack> events = new ArrayList<>(waiting);
        waiting.clear();
        for (AccessCallBack event : events) {
            perform(event);
        }
    }

    public void onDetach() {
        accessHolder = null;
    }

    public void onDestroy() {
        waiting.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        presenter.onSaveInstanceState(outState);
    }

    public void perform(AccessCallBack event) {
        if (accessHolder != null) {
            ((BaseMailActivity) accessHolder.getActivity()).performAccessEvent(event);
        } else {
            waiting.add(event);
        }
    }

    /**
     * A presenter whose state outlives its dialog's recreation.
     */
    public interface Presenter {
        void onSaveInstanceState(Bundle outState);

        void onRestoreInstanceState(Bundle savedInstanceState);
    }
}
