/*
 * Repeats the first step of PIN creation after the two entries did not match: the title asks for
 * the PIN again and the mismatch error is shown, while entry handling is inherited from
 * SetPinFragment.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import park.exchange.client.app.R;

/**
 * Fragment для ввода пинкода дважды.
 */
public class SetPinConfirmErrorFragment extends SetPinFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        showTitle(R.string.enter_pin);
        showError(R.string.error_pin_not_equals);
    }

    /**
     * Создает новый экземпляр фрагмента.
     *
     * @param pin - первый пин
     * @return - экземпляр {@code PinFragmentBase}
     */
    public static PinFragmentBase newInstance(PinCode pin) {
        // The pin argument is not stored. The next entry starts creation over and forwards to
        // confirmation.
        return new SetPinConfirmErrorFragment();
    }

    @Override
    public String getFragmentTag() {
        return "SET_PIN_CONFIRM_ERROR_FRAGMENT";
    }
}
