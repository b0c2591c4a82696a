/*
 * First step of PIN creation: it shows the title for a new PIN and passes the entered PIN to the
 * confirmation screen.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import park.exchange.client.app.R;

/**
 * Fragment для создания пинкода - первый ввод.
 */
public class SetPinFragment extends PinFragmentBase {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showTitle(R.string.enter_new_pin);
        setErrorVisibility(View.INVISIBLE);
    }

    @Override
    public void onPinEntered(PinCode pin) {
        // The PIN travels in the arguments of the confirmation fragment.
        forwardFragment(SetPinConfirmFragment.newInstance(pin));
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_FRAGMENT";
    }
}
