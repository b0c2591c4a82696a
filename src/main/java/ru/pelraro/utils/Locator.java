package ru.pelraro.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.MailApplication;

/**
 * The app's services by the type they serve; the application registers them at start-up.
 */
public class Locator {
    private final Map<Class<?>, Object> services = new HashMap<>();

    public static Locator from(Context context) {
        return MailApplication.from(context).getLocator();
    }

    public <T> void register(Class<T> type, T service) {
        services.put(type, service);
    }

    public <T> T locate(Class<T> type) {
        return type.cast(services.get(type));
    }
}
