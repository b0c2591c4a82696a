package ru.pelraro.imageloader;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.network.NetworkCommand;

/**
 * The key an avatar is loaded and cached by: its URL on the mail server.
 */
public class AvatarLoaderKey {
    private final Context context;

    public AvatarLoaderKey(Context context) {
        this.context = context;
    }

    public String getUrl(String email) {
        return NetworkCommand.getBaseUrl(context) + "avatar?email=" + Uri.encode(email);
    }
}
