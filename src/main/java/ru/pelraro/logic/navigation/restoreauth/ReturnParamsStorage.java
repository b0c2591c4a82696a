package ru.pelraro.logic.navigation.restoreauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the params of one interrupted sign-in or registration on the phone, until the step is
 * finished or given up. A newer save replaces the older one.
 */
public class ReturnParamsStorage {
    private static final String KEY = "return_params";

    private final SharedPreferences preferences;

    public ReturnParamsStorage(Context context) {
        preferences = context.getSharedPreferences("restore_auth", Context.MODE_PRIVATE);
    }

    public void save(ReturnParams params) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(params);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        preferences.edit().putString(KEY, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)).apply();
    }

    /**
     * The saved params, or null when there are none or they no longer read (an older app's).
     */
    public ReturnParams load() {
        String saved = preferences.getString(KEY, null);
        if (saved == null) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(saved, Base64.NO_WRAP)))) {
            return (ReturnParams) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    public void clear() {
        preferences.edit().remove(KEY).apply();
    }
}
