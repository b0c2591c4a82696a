package ru.pelraro.ui.fragments.mailbox;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

/**
 * Base of the app's fragments; they live in a BaseMailActivity and run their events on it.
 */
public class BaseMailFragment extends Fragment {

    public void performAccess(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }

    public void startActivityForResult(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(RequestCode.from(requestCode), resultCode, data);
    }

    /**
     * A result of a screen or dialog this fragment started, by its request code.
     */
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }
}
