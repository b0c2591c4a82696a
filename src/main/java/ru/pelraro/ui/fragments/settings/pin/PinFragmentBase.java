/*
 * Base for PIN entry fragments that show four dot indicators. It inflates the keypad, dots,
 * titles, error text and progress view, mirrors each key press in the dots, and keeps the entered
 * digits across recreation through the saved bundle. Host interfaces are looked up in onAttach and
 * cleared in onDetach, so forwarding and the lock key work only while attached. checkPin sends a
 * CheckPinEvent and arms a delayed progress indicator. The callback comes back through
 * onCheckPinResult, which subclasses extend while calling up so the progress is hidden.
 * onValidationSuccess and onValidationFailed finish with RESULT_OK or show an error, and both log
 * the outcome to analytics.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.TextStyler;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.ActivityHelper;
import ru.pelraro.utils.Locator;

public abstract class PinFragmentBase extends BaseMailFragment implements PinKeypad.PinKeypadListener {
    private PinKeypad keypad;
    private PinDotsView pinDots;
    private TextView title;
    private TextView titleError;
    private TextView errorMessage;
    private View progress;

    /**
     * A no-argument Handler binds to the constructing thread's looper, which is where
     * showProgressTask later runs.
     */
    private final Handler handler = new Handler();
    private final Runnable showProgressTask = new Runnable() {
        @Override
        public void run() {
            // The delayed run may outlast the fragment; the isAdded check keeps a late run from
            // touching a view that is no longer shown.
            if (isAdded()) {
                progress.setVisibility(View.VISIBLE);
            }
        }
    };

    private FragmentHost fragmentHost;
    private LockTimeProvider lockTimeProvider;
    private MailboxLifecycleHelper eventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pin_change_fragment, container, false);
        // Four dot ids give four slots. The filled count follows the keypad: each digit click
        // fills the next dot and the delete button removes one.
        pinDots = new PinDotsView(fragmentView, new int[] {
                R.id.pin_dot1, R.id.pin_dot2, R.id.pin_dot3, R.id.pin_dot4
        });
        keypad = new PinKeypad(fragmentView,
                new int[] {
                        R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                        R.id.button6, R.id.button7, R.id.button8, R.id.button9,
                });
        keypad.setOnDigitClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDots.fillNext();
            }
        });
        fragmentView.findViewById(R.id.delete_button).setOnClickListener(new DeleteDigitListener());
        keypad.setListener(this);

        title = (TextView) fragmentView.findViewById(ru.pelraro.libverify.R.id.title);
        errorMessage = (TextView) fragmentView.findViewById(R.id.error);
        titleError = (TextView) fragmentView.findViewById(R.id.title_error);
        progress = fragmentView.findViewById(R.id.progress);

        // Restores the digits written by saveEnteredPin and fills one dot per character; for
        // example, "12" fills two of the four dots.
        if (savedInstanceState != null) {
            String pinCode = savedInstanceState
                    .getString("extra_entered_pin_code");
            if (!TextUtils.isEmpty(pinCode)) {
                keypad.setPin(pinCode);
                pinDots.setFilledCount(pinCode.length());
            }
        }
        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The three host roles are resolved from the activity on attach and cleared on detach;
        // PinBaseActivity implements all three.
        fragmentHost = ActivityHelper.findImplementation(activity, FragmentHost.class);
        lockTimeProvider = ActivityHelper.findImplementation(activity, LockTimeProvider.class);
        eventListener = ActivityHelper.findImplementation(activity, MailboxLifecycleHelper.class);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fragmentHost = null;
        lockTimeProvider = null;
        eventListener = null;
    }

    @Override
    public void onStop() {
        // Removing the pending task on stop keeps the progress view from appearing after the
        // screen has left the foreground.
        cancelProgress();
        super.onStop();
    }

    public MailboxLifecycleHelper getPinEventListener() {
        return eventListener;
    }

    /**
     * Requires an attached host. The key selects which lock timer applies, for example
     * "pin_lock_time_change" under PinChangeActivity.
     */
    protected String getLockTimeKey() {
        return lockTimeProvider.getPinLockTimeKey();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveEnteredPin(outState);
    }

    protected void saveEnteredPin(Bundle outState) {
        // Written under the same key that onCreateView reads back after recreation.
        outState.putString("extra_entered_pin_code", keypad.getPin());
    }

    public abstract String getFragmentTag();

    private class DeleteDigitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            keypad.deleteDigit();
            pinDots.removeDot();
        }
    }

    protected void forwardFragment(PinFragmentBase fragment) {
        // Does nothing while detached, so a late result cannot swap fragments on an activity that
        // is gone.
        if (fragmentHost != null) {
            fragmentHost.showFragment(fragment);
        }
    }

    protected void setProgressVisible(boolean show) {
        // Showing is delayed by 300 ms so a fast check finishes without the progress flashing.
        // Hiding first cancels any pending show, then sets the view to INVISIBLE, which keeps its
        // layout space.
        if (show) {
            showProgressDelayed();
        } else {
            cancelProgress();
            progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showProgressDelayed() {
        handler.postDelayed(showProgressTask, 300);
    }

    private void cancelProgress() {
        handler.removeCallbacks(showProgressTask);
    }

    @Analytics
    protected void onValidationSuccess() {
        // The PIN validation timer is reset before the activity returns RESULT_OK and closes, so
        // the caller receives the success result.
        Locator.from(getActivity()).locate(PinValidationService.class).resetTimer();
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
        // Analytics is sent only while the fragment is still added; otherwise the detached
        // placeholder context makes the tracking step skip.
        ContextWrapper context = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", "Success");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PinEnter_Action", params);
        }
    }

    @Analytics
    protected void onValidationFailed() {
        ErrorReporter.from(getContext()).error().withMessage(getString(R.string.pin_validating_error)).show();
        ContextWrapper context = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", "Failed");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PinEnter_Action", params);
        }
    }

    protected void showTitle(int titleId) {
        title.setVisibility(View.VISIBLE);
        TextStyler.setText(title, titleId);
    }

    protected void showTitleError(int titleErrorId) {
        // The normal title is set to GONE before the error title is filled, so the two are not
        // shown stacked.
        switchToTitleError();
        TextStyler.setText(titleError, titleErrorId);
    }

    protected void showError(int messageId) {
        errorMessage.setVisibility(View.VISIBLE);
        TextStyler.setText(errorMessage, messageId);
    }

    protected void setErrorVisibility(int visibility) {
        errorMessage.setVisibility(visibility);
    }

    protected void switchToTitleError() {
        title.setVisibility(View.GONE);
        titleError.setVisibility(View.VISIBLE);
    }

    protected void checkPin(PinCode pinCode) {
        // The event is handed to performAccess first, and the progress is armed afterwards.
        // onCheckPinResult hides the progress whatever the status.
        performAccess(new CheckPinEvent(this, pinCode));
        setProgressVisible(true);
    }

    protected void onCheckPinResult(CheckPinStatus status) {
        setProgressVisible(false);
    }

    /**
     * Carries the entered PIN to DataManager.checkPin. getCallHandler receives the parent fragment
     * and wraps it in a CheckPinCallback that forwards the status to onCheckPinResult.
     */
    private static class CheckPinEvent extends FragmentAccessEvent<PinFragmentBase, DataManager.CheckPinCallback> {

        private static final long serialVersionUID = 143423524246214256L;
        private final PinCode mPin;

        protected CheckPinEvent(PinFragmentBase parent, PinCode pin) {
            super(parent);
            mPin = pin;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().checkPin(mPin, this);
        }

        @NonNull
        @Override
        protected DataManager.CheckPinCallback getCallHandler(
                @NonNull final PinFragmentBase fragment) {
            return new DataManager.CheckPinCallback() {
                @Override
                public void onPinChecked(CheckPinStatus status) {
                    fragment.onCheckPinResult(status);
                }
            };
        }
    }
}
