/*
 * Fetches a URL over HTTP into a byte array, the whole body in memory. The status is checked
 * before the body is read, and the connection is closed on every path, including the throw.
 */
package ru.pelraro.imageloader.downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image's bytes with a GET; an answer other than 200 is an IOException.
 */
public class ImageDownloader {

    public byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // This call sends the request, so a failing connection throws here as an IOException.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop; the body is
                // copied in chunks of at most 8192 bytes.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        } finally {
            // Runs after the return and after the IOException alike.
            connection.disconnect();
        }
    }
}
