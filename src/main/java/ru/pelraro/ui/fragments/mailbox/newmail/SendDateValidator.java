package ru.pelraro.ui.fragments.mailbox.newmail;

import android.content.Context;

import park.exchange.client.app.R;
import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A scheduled mail's send time (milliseconds; 0 for none) must lie ahead.
 */
public class SendDateValidator extends UserDataValidator<Long> {

    public SendDateValidator(Context context) {
    }

    @Override
    public Result getValidationResult(Long sendTime) {
        return sendTime <= System.currentTimeMillis() ? new ResStrResult(R.string.new_letter_invalid_send_date) : new OkResult();
    }
}
