package ru.pelraro.ui.fragments.mailbox;

import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Base of the app's fragments; they live in a BaseMailActivity and run their events on it.
 */
public class BaseMailFragment extends Fragment {

    public void performAccess(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }
}
