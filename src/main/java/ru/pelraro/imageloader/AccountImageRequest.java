package ru.pelraro.imageloader;

/**
 * The image of an address, to be loaded by the loader of the account it is asked for.
 */
public class AccountImageRequest implements ImageRequest {
    private final ImageLoader loader;
    private final String email;

    public AccountImageRequest(ImageLoader loader, String email) {
        this.loader = loader;
        this.email = email;
    }
}
