/*
 * Reads the profile JSON and writes three user-data keys on the Android account named by the
 * login; the command returns nothing.
 */
package ru.pelraro.data.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerWrapper;

/**
 * Loads the account's profile: its first and last name and its phone go to the account's user
 * data, where the screens read them.
 */
public class LoadProfileCommand extends ServerCommand<ServerCommandEmailParams, Void> {

    public LoadProfileCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/profile";
    }

    @Override
    protected Void onResponseOk(Response response) throws JSONException {
        JSONObject json = response.getJson();
        // The Account is rebuilt from the login and a fixed type string, and AccountManager
        // identifies an account by its name and type.
        Account account = new Account(getParams().getLogin(), "park.exchange.client.app");
        AccountManagerWrapper accountManager = MailApplication.from(getContext()).getAccountManagerWrapper();
        accountManager.setUserData(account, "account_key_first_name", json.getString("first_name"));
        // A missing last_name throws only after first_name has already been written.
        accountManager.setUserData(account, "account_key_last_name", json.getString("last_name"));
        // A missing phone stores null rather than an empty string, through optString's fallback
        // argument.
        accountManager.setUserData(account, "phone_number", json.optString("phone", null));
        return null;
    }
}
