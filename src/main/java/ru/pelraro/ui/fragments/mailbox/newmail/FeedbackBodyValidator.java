/*
 * Rejects a feedback body that is empty, whitespace only, or equal to the prefilled text when case
 * and surrounding whitespace are ignored.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import android.text.TextUtils;

import park.exchange.client.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class FeedbackBodyValidator extends UserDataValidator<String> {

    private final String initialBody;

    public FeedbackBodyValidator(String initialBody) {
        this.initialBody = initialBody;
    }

    @Override
    public Result getValidationResult(String value) {
        if (TextUtils.isEmpty(value) || value.trim().length() == 0 ||
                value.toLowerCase().trim().equals(initialBody.toLowerCase().trim())) {
            return new ResStrResult(R.string.feedback_no_message_text_msg);
        }
        return new OkResult();
    }
}
