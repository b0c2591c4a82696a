/*
 * After each edit counts the digits in the field, ignoring other characters, and tells the
 * listener only when the count moves into or out of 10 to 15; getPhoneText returns the text as
 * typed, formatting included.
 */
package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import ru.pelraro.registration.ui.PhoneTextLengthChanged;

/**
 * A phone number field; its listener hears when the number becomes whole (10 to 15 digits) or
 * stops being so.
 */
public class RegPhoneEditor extends AppCompatEditText {
    private PhoneTextLengthChanged listener;
    private boolean valid;

    public RegPhoneEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "+7 (912) 345-67-89" has 11 digits, so it counts as whole.
                int digits = s.toString().replaceAll("\\D", "").length();
                boolean nowValid = digits >= 10 && digits <= 15;
                // valid is updated only while a listener is set, so the first change after setting
                // one is judged against false.
                if (nowValid != valid && listener != null) {
                    valid = nowValid;
                    listener.onPhoneValidationChanged(valid);
                }
            }
        });
    }

    public void setPhoneTextLengthListener(PhoneTextLengthChanged listener) {
        this.listener = listener;
    }

    public String getPhoneText() {
        return getText().toString();
    }
}
