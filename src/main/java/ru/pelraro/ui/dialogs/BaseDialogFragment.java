package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

/**
 * A dialog that answers with a result: to its target fragment's onActivityResult, or else to its
 * activity when that is a ResultHandler.
 */
public class BaseDialogFragment extends DialogFragment {

    /**
     * Runs the event on the dialog's activity.
     */
    public void startAccessEvent(AccessCallBack event) {
        ((BaseMailActivity) getActivity()).performAccessEvent(event);
    }

    public void setTarget(Fragment target, RequestCode requestCode) {
        setTargetFragment(target, requestCode.id());
    }

    protected ResultHandler getResultReceiver() {
        return getActivity() instanceof ResultHandler ? (ResultHandler) getActivity() : null;
    }

    protected void sendResult(int resultCode) {
        sendResult(resultCode, null);
    }

    protected void sendResult(int resultCode, Intent data) {
        Fragment target = getTargetFragment();
        if (target != null) {
            target.onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (getResultReceiver() != null) {
            getResultReceiver().handleDialogResult(RequestCode.from(getTargetRequestCode()), resultCode, data);
        }
    }

    protected void sendOkResult() {
        sendResult(Activity.RESULT_OK);
    }

    protected void sendCancelResult() {
        sendResult(Activity.RESULT_CANCELED);
    }

    /**
     * An activity that takes the results of the dialogs it shows.
     */
    public interface ResultHandler {
        void handleDialogResult(RequestCode requestCode, int resultCode, Intent data);
    }
}
