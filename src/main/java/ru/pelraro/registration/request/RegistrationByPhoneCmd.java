package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.mailbox.cmd.CommandParams;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.network.NetworkCommandStatus;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.ErrorValue;

/**
 * Creates the mailbox of the form's data for the confirmed phone. OK carries the new account's
 * password; a refusal is an ERROR whose data is the list of the form's errors the server named
 * (null when it named none or could not be reached).
 */
public class RegistrationByPhoneCmd extends AuthorizeRequestCommand<CheckEmailCmd.Params> {
    private final AccountData accountData;

    public RegistrationByPhoneCmd(Context context, AccountData accountData, String phoneToken) {
        super(context, new CheckEmailCmd.Params(accountData, phoneToken));
        this.accountData = accountData;
    }

    @Override
    protected String getPath() {
        return "api/v1/registration/register";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        return getParams().toJson().put("jws", accountData.getJwsVerification());
    }

    @Override
    protected CommandStatus<?> onExecute(CommandParams selector) {
        CommandStatus<?> status = super.onExecute(selector);
        return status instanceof NetworkCommandStatus.ERROR_NETWORK ? new CommandStatus.ERROR<>() : status;
    }

    @Override
    protected ErrorHandler getErrorHandler() {
        return new ErrorHandler() {
            @Override
            public CommandStatus<?> onError(Response resp) {
                JSONArray names = null;
                try {
                    names = resp.getJson().optJSONArray("errors");
                } catch (JSONException e) {
                    // not the server's own answer
                }
                if (names == null) {
                    return new CommandStatus.ERROR<>();
                }
                List<ErrorValue> errors = new ArrayList<>();
                for (int i = 0; i < names.length(); i++) {
                    errors.add(ErrorValue.valueOf(names.optString(i)));
                }
                return new CommandStatus.ERROR<>(errors);
            }
        };
    }
}
