package ru.pelraro.ui.fragments.mailbox.newmail;

import park.exchange.client.app.R;
import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A mail needs at least one recipient in To, Cc or Bcc.
 */
public class RecipientsValidator extends UserDataValidator<RecipientsHolder> {

    @Override
    public Result getValidationResult(RecipientsHolder recipients) {
        if (recipients.getTo().isEmpty() && recipients.getCc().isEmpty() && recipients.getBcc().isEmpty()) {
            return new ResStrResult(R.string.new_letter_no_recipients);
        }
        return new OkResult();
    }
}
