package ru.pelraro.imageloader;

/**
 * A request for the image of an e-mail address.
 */
public interface ImageRequest {
}
