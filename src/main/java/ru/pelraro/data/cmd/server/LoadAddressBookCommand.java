/*
 * Turns the server's "contacts" array into Contact objects in the array's order and writes nothing
 * locally. It overrides only the path and the parsing of the OK answer.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.contact.Contact;

/**
 * Loads the mailbox's address book: each contact's address and name.
 */
public class LoadAddressBookCommand extends ServerCommand<ServerCommandEmailParams, List<Contact>> {

    public LoadAddressBookCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/addressbook";
    }

    @Override
    protected List<Contact> onResponseOk(Response response) throws JSONException {
        JSONArray array = response.getJson().getJSONArray("contacts");
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            Contact contact = new Contact();
            // email is required, so an entry without it throws JSONException and no list is
            // returned at all.
            contact.setEmail(json.getString("email"));
            // A missing name becomes the empty string, because optString falls back to "".
            contact.setName(json.optString("name"));
            contacts.add(contact);
        }
        return contacts;
    }
}
