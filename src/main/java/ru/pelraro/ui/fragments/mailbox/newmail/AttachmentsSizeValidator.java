package ru.pelraro.ui.fragments.mailbox.newmail;

import park.exchange.client.app.R;
import ru.pelraro.registration.validator.UserDataValidator;

/**
 * The attachments of a mail may weigh 25 MiB together.
 */
public class AttachmentsSizeValidator extends UserDataValidator<Long> {
    static final long MAX_SIZE = 26214400L;

    @Override
    public Result getValidationResult(Long size) {
        return size > MAX_SIZE ? new ResStrResult(R.string.new_letter_too_big) : new OkResult();
    }
}
