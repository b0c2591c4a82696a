/*
 * Base for server requests run as commands on the "NETWORK" executor. send joins the base URL and
 * getPath, posts getBody as UTF-8 JSON and wraps the status and body into a Response. For statuses
 * of 400 and above the body is read from the error stream. The connection is disconnected however
 * send ends.
 */
package ru.pelraro.network;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import park.exchange.client.app.R;

import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * A request to the mail server: a JSON body posted to a path under the base URL that the
 * "server_url" preference holds (R.string.server_url by default).
 */
public abstract class NetworkCommand<P, V> extends BaseCommand<P, V> {
    private final Context context;

    protected NetworkCommand(Context context, P params) {
        super(params);
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public static String getBaseUrl(Context context) {
        // A stored preference overrides the resource default. getPath is appended with no
        // separator, so the base must end in "/" for a path such as "api/v1/token" to join
        // correctly.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url));
    }

    /**
     * The path under the base URL, e.g. "api/v1/token".
     */
    protected abstract String getPath();

    protected abstract JSONObject getBody() throws JSONException;

    protected Response send() throws IOException, JSONException {
        // The body is serialized before the connection opens, so a JSONException leaves no
        // connection to close.
        byte[] body = getBody().toString().getBytes(StandardCharsets.UTF_8);
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl(context) + getPath()).openConnection();
        try {
            connection.setRequestMethod("POST");
            // setDoOutput must be true before getOutputStream, or the body cannot be written.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            write(connection, body);
            // getResponseCode completes the exchange, and its code decides which stream receive
            // reads.
            return receive(connection, connection.getResponseCode());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Sends the request's body.
     */
    protected void write(HttpURLConnection connection, byte[] body) throws IOException {
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }

    /**
     * Reads the server's answer, the body of an error from the error stream.
     */
    protected Response receive(HttpURLConnection connection, int code) throws IOException {
        // getErrorStream can return null when the server sent no error body; that case gives an
        // empty string.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new Response(code, in == null ? "" : read(in));
    }

    protected static String read(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * All the stream's bytes; the stream is closed.
     */
    protected static byte[] readBytes(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Stops when read returns -1 at the end of the stream.
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        // Network requests share the executor registered under "NETWORK" and may run several at
        // once.
        return selector.getExecutor("NETWORK");
    }

    /**
     * What the server answered: the HTTP status and the body.
     */
    public static class Response {
        private final int code;
        private final String body;

        public Response(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public String getBody() {
            return body;
        }

        public JSONObject getJson() throws JSONException {
            // An empty body parses as an empty object, so a bodiless answer gives {} instead of
            // throwing.
            return new JSONObject(body.isEmpty() ? "{}" : body);
        }
    }
}
