/*
 * Second step of PIN creation. It holds the first PIN from its arguments and compares it with the
 * second entry. On a match it saves the PIN asynchronously through a data-manager access event and
 * finishes validation when that event's callback fires. On a mismatch it reports an error and
 * moves to the screen that restarts entry. The first PIN survives recreation through saved state
 * under the same key as the arguments.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Fragment для ввода пинкода дважды.
 */
public class SetPinConfirmFragment extends PinFragmentBase {

    /**
     * The first PIN. It is set from the arguments in onCreate and replaced from saved state in
     * onViewCreated.
     */
    private PinCode pin;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String firstPin = getArguments().getString("extra_entered_first_pin_code");
            // A missing or empty argument leaves pin null.
            if (!TextUtils.isEmpty(firstPin)) {
                pin = new PinCode(firstPin);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showTitle(R.string.reenter_pin);
        setErrorVisibility(View.INVISIBLE);
        restorePin(savedInstanceState);
    }

    protected void restorePin(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved state takes precedence over the arguments and uses the same key.
            pin = new PinCode(savedInstanceState.getString("extra_entered_first_pin_code"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pin must be non-null here, or getPin throws.
        outState.putString("extra_entered_first_pin_code", pin.getPin());
    }

    @Override
    public void onPinEntered(PinCode secondPin) {
        if (pin.equals(secondPin)) {
            savePin(secondPin);
        } else {
            // The error is reported before moving to the error screen.
            ErrorReporter.from(getContext()).report();
            forwardFragment(SetPinConfirmErrorFragment.newInstance(pin));
        }
    }

    private void savePin(PinCode pin) {
        // Saving runs through the data manager. Progress stays visible until its callback calls
        // onPinSaved.
        performAccess(new SetPinConfirmFragment.SavePinEvent(this, pin));
        setProgressVisible(true);
    }

    private void onPinSaved() {
        // Hides the progress shown in savePin, then hands over to the base class's success
        // handling.
        setProgressVisible(false);
        super.onValidationSuccess();
    }

    /**
     * Создает новый экземпляр фрагмента.
     *
     * @param pin - первый пин
     * @return - экземпляр {@code PinFragmentBase}
     */
    public static PinFragmentBase newInstance(PinCode pin) {
        // The first PIN goes into the arguments, so it survives fragment recreation.
        PinFragmentBase fragment = new SetPinConfirmFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("extra_entered_first_pin_code", pin.getPin());
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_CONFIRM_FRAGMENT";
    }


    /**
     * Carries only the PIN. The fragment reference is kept by the base event, and getCallHandler
     * builds the callback for the fragment instance given to it.
     */
    private static class SavePinEvent extends FragmentAccessEvent<SetPinConfirmFragment, DataManager.UserDataCallback> {

        private static final long serialVersionUID = 343423575267236653L;

        private final PinCode mPin;

        protected SavePinEvent(SetPinConfirmFragment fragment, PinCode pin) {
            super(fragment);
            mPin = pin;
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException {
            // Passes this event as the callback source. It may throw AccessibilityException when
            // no data manager is available.
            getDataManagerOrThrow().savePin(mPin, this);
        }

        @NonNull
        @Override
        protected DataManager.UserDataCallback getCallHandler(@NonNull final SetPinConfirmFragment fragment) {
            return new DataManager.UserDataCallback() {

                @Override
                public void onCompleted() {
                    // Completion is the only path that clears the progress and finishes
                    // validation.
                    fragment.onPinSaved();
                }
            };
        }
    }
}
