package ru.pelraro.data.cmd.server;

import android.content.Context;

/**
 * Folder login through the legacy API, which answers HTTP 200 and puts the refusal in the body's
 * "status".
 */
public class FolderLoginCommandLegacyImpl extends FolderLoginCommand {

    public FolderLoginCommandLegacyImpl(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/legacy/folders/login";
    }

    @Override
    protected StatusHandler getStatusHandler() {
        return new LegacyFolderLoginErrorHandler(this);
    }
}
