/*
 * Builds the request body by reading the avatar file whole and base64-encoding it. It then
 * overrides the write step to stream that body in chunks of at most 8192 bytes, reporting an
 * AvatarProgress after each chunk and stopping once the thread is interrupted. The read timeout is
 * taken from the static sTimeoutMillis at write time, so a change to it affects later uploads. An
 * OK answer yields null.
 */
package ru.pelraro.data.cmd.server;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.logic.content.impl.MailboxContextFactory;

/**
 * Uploads the account's new avatar, the file's bytes in base64 in the JSON body, telling the
 * progress as the body goes out. No answer within the timeout ends it with a
 * SocketTimeoutException (an ERROR_NETWORK status).
 */
public class ChangeAvatarCommand extends ServerCommand<ChangeAvatarCommand.Params, Void> {
    /**
     * How long the upload waits for the server's answer.
     */
    public static int sTimeoutMillis = 30000;

    /**
     * Receives one update per chunk written; write calls it unconditionally, so it must not be
     * null.
     */
    private final ProgressDetachable<?, AvatarProgress> progress;

    public ChangeAvatarCommand(Context context, Params params, ProgressDetachable<?, AvatarProgress> progress) {
        super(context, params);
        this.progress = progress;
    }

    @Override
    protected String getPath() {
        return "api/v1/user/avatar";
    }

    @Override
    protected JSONObject getRequestBody() throws JSONException {
        try {
            byte[] image = readBytes(new FileInputStream(getParams().filePath));
            return new JSONObject().put("image", Base64.encodeToString(image, Base64.NO_WRAP));
        } catch (IOException e) {
            // getRequestBody may only throw JSONException, so the file read failure is wrapped
            // into one.
            throw new JSONException("the avatar file can't be read: " + e);
        }
    }

    @Override
    protected void write(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setReadTimeout(sTimeoutMillis);
        // Fixed-length streaming sends the body without the connection buffering it whole, and
        // exactly body.length bytes must then be written.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) {
            for (int sent = 0; sent < body.length; ) {
                // Checking between chunks lets an interrupted thread stop the upload;
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted()) {
                    throw new InterruptedIOException("avatar upload cancelled");
                }
                // For a 20000-byte body the chunks are 8192, 8192 and 3616, giving progress
                // 8192/20000, 16384/20000 and 20000/20000.
                int chunk = Math.min(8192, body.length - sent);
                out.write(body, sent, chunk);
                sent += chunk;
                progress.updateProgress(new AvatarProgress(sent, body.length));
            }
        }
    }

    @Override
    protected Void onResponseOk(Response response) {
        return null;
    }

    public static class Params extends ServerCommandEmailParams {
        final String filePath;

        public Params(MailboxContextFactory mailbox, String filePath) {
            super(mailbox);
            this.filePath = filePath;
        }
    }

    /**
     * Bytes of the request sent so far, of all.
     */
    public static class AvatarProgress {
        private final long loaded;
        private final long total;

        AvatarProgress(long loaded, long total) {
            this.loaded = loaded;
            this.total = total;
        }

        public long getLoaded() {
            return loaded;
        }

        public long getTotal() {
            return total;
        }
    }
}
