package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import park.exchange.client.app.R;

/**
 * Asks for the PIN. The right one ends the check; the first wrong one leads to the error screen,
 * which counts the further ones.
 */
public class ValidatePinFragment extends PinFragmentBase {

    public static PinFragmentBase newInstance(Context context) {
        return ValidatePinFragmentFactory.create(context);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showTitle(R.string.enter_pin);
        setErrorVisibility(View.INVISIBLE);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        checkPin(pin);
    }

    @Override
    protected void onCheckPinResult(CheckPinStatus status) {
        super.onCheckPinResult(status);
        if (status == CheckPinStatus.VALID) {
            onValidationSuccess();
        } else if (status == CheckPinStatus.ERROR) {
            onValidationFailed();
        } else {
            forwardFragment(ValidatePinFragmentFactory.create(getContext(), 1));
        }
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_FRAGMENT";
    }
}
