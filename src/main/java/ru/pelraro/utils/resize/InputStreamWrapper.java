package ru.pelraro.utils.resize;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Where an image's bytes come from, passed between screens; each open gives a new stream.
 */
public interface InputStreamWrapper extends Serializable {
    InputStream open(Context context) throws IOException;
}
