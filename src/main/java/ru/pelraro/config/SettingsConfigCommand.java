/*
 * Reads the whole file into a buffer sized from its length and parses it as UTF-8 JSON into a raw
 * configuration, running on the single-command executor named "IPC". A read or parse failure
 * yields null instead of an exception, so callers must treat null as no configuration.
 */
package ru.pelraro.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.pelraro.config.dto.DTORawConfiguration;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

/**
 * Reads the local settings configuration: the JSON object in the given file, or null when the file
 * is missing or unreadable.
 */
public class SettingsConfigCommand extends BaseCommand<File, DTORawConfiguration> {

    public SettingsConfigCommand(Context context, File file) {
        super(file);
    }

    @Override
    protected DTORawConfiguration onExecute(CommandParams selector) {
        // The cast to int truncates a length above Integer.MAX_VALUE, and a file that shrinks
        // before the read makes readFully throw EOFException, an IOException caught below.
        byte[] bytes = new byte[(int) getParams().length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(getParams()))) {
            in.readFully(bytes);
            return new DTORawConfiguration(new JSONObject(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams selector) {
        return selector.getSingleCommandExecutor("IPC");
    }
}
