package ru.pelraro.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;

/**
 * A dialog that answers with a result: to its target fragment's onActivityResult, or else to its
 * activity when that is a ResultHandler.
 */
public class BaseDialogFragment extends DialogFragment {
    private RequestCode requestCode = RequestCode.UNKNOWN;

    protected CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    /**
     * The request code the dialog answers to; UNKNOWN until set.
     */
    public RequestCode getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(RequestCode requestCode) {
        this.requestCode = requestCode;
    }

    /**
     * The fragment a presenter's access events belong to: their answers reach it while it is added.
     */
    public Fragment getHostAccessor() {
        return this;
    }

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
