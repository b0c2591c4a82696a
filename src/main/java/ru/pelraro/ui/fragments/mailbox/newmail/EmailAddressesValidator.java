/*
 * Checks the To, Cc and Bcc tokens against the email pattern and turns the set of fields holding
 * invalid addresses into one result. getErrorTokens collects the invalid tokens of each field, and
 * countEmptyLists counts the fields that have none.
 */
package ru.pelraro.ui.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.List;

import park.exchange.client.app.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.utils.recipients.EmailToken;

public class EmailAddressesValidator extends UserDataValidator<EmailFields> {

    @Override
    public Result getValidationResult(EmailFields fields) {
        List<EmailToken> toErrors = getErrorTokens(fields.getTo());
        List<EmailToken> ccErrors = getErrorTokens(fields.getCc());
        List<EmailToken> bccErrors = getErrorTokens(fields.getBcc());
        // Three empty lists means no errors, so the switch is left and OkResult is returned. Two
        // empty lists means exactly one field is bad. Zero or one empty list means several fields
        // are bad. For example, one bad To address plus two bad Cc addresses gives a count of 1
        // and the many-fields message.
        switch (countEmptyLists(toErrors, ccErrors, bccErrors)) {
            case 0:
            case 1:
                return new ResStrResult(R.string.new_mail_field_many_error_multiple);
            case 2: {
                // With a count of 2, exactly one of these three lists is non-empty, so one branch
                // always returns. A size of 1 selects the single-address message, and anything
                // larger selects the multiple-address message.
                if (!toErrors.isEmpty()) {
                    int res = (toErrors.size() == 1) ? R.string.new_mail_field_to_error_single : R.string.new_mail_field_to_error_multiple;
                    return new ResStrResult(res);
                }
                if (!ccErrors.isEmpty()) {
                    int res = (ccErrors.size() == 1) ? R.string.new_mail_field_cc_error_single : R.string.new_mail_field_cc_error_multiple;
                    return new ResStrResult(res);
                }
                if (!bccErrors.isEmpty()) {
                    int res = (bccErrors.size() == 1) ? R.string.new_mail_field_bcc_error_single : R.string.new_mail_field_bcc_error_multiple;
                    return new ResStrResult(res);
                }
                break;
            }
        }
        return new OkResult();
    }

    private int countEmptyLists(List... lists) {
        int emptyListCount = 0;
        for (List list : lists) {
            if (list.isEmpty()) {
                emptyListCount++;
            }
        }
        return emptyListCount;
    }

    /**
     * Returns a new list of the invalid tokens in their original order. An empty input yields an
     * empty list.
     */
    public static List<EmailToken> getErrorTokens(List<EmailToken> tokens) {
        List<EmailToken> errors = new ArrayList<EmailToken>();
        for (EmailToken token : tokens) {
            if (!isEmailValid(token.getEmail())) {
                errors.add(token);
            }
        }
        return errors;
    }

    public static boolean isEmailValid(String email) {
        // matches() requires the whole string to fit the pattern, not just part of it.
        return Authenticator.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
