/*
 * Validation screen shown after a wrong PIN. It carries the count of wrong entries and sends each
 * new entry to the inherited PIN check. A valid PIN ends validation. An error result fails
 * validation. A wrong PIN raises the count and moves either to another validation screen or, at
 * the fourth wrong entry, to the lockout screen.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import park.exchange.client.app.R;

import ru.pelraro.util.reporter.ErrorReporter;

/**
 * Fragment для валидации пина, если ранее был введен неверный ПИН.
 */
public class ValidatePinErrorFragment extends PinFragmentBase {

    /**
     * Wrong entries so far. It arrives through the arguments and is kept in saved state.
     */
    private int enterCount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            enterCount = getArguments().getInt("extra_enter_count", 0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showTitleError(R.string.error_incorrect_pin);
        getPinEventListener().setErrorState(true);
        if (savedInstanceState != null) {
            // Saved state overrides the count from the arguments after recreation.
            enterCount = savedInstanceState.getInt("extra_enter_count", 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_enter_count", enterCount);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin(pin);
    }

    @Override
    protected void onCheckPinResult(CheckPinStatus status) {
        super.onCheckPinResult(status);
        if (status.equals(CheckPinStatus.VALID)) {
            onValidationSuccess();
        } else if (status.equals(CheckPinStatus.ERROR)) {
            // An error result fails validation without counting as a wrong entry.
            onValidationFailed();
        } else {
            enterCount++;
            // Example: arriving with a count of 3, one more wrong PIN makes it 4. The lockout
            // timer state is reset so the lockout screen starts a full countdown.
            if (enterCount == 4) {
                ValidatePinOverflowErrorFragment.resetTimer(getContext(), getLockTimeKey());
                ErrorReporter.from(getContext()).report();
                forwardFragment(ValidatePinOverflowErrorFragment.newInstance());
            } else {
                ErrorReporter.from(getContext()).report();
                // Below the limit, the factory picks the next validation screen and passes it the
                // new count.
                forwardFragment(ValidatePinFragmentFactory.create(getContext(), enterCount));
            }
        }
    }

    /**
     * Создает новый экземпляр фрагмента.
     *
     * @return - экземпляр {@code PinFragmentBase}
     */
    protected static PinFragmentBase newInstance(int enterCount) {
        // The count travels in the arguments, so the next screen continues from it.
        PinFragmentBase fragment = new ValidatePinErrorFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("extra_enter_count", enterCount);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_FRAGMENT";
    }
}
