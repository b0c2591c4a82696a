package ru.pelraro.data.cmd.server;

import android.content.Context;

/**
 * Folder login through the current API, which refuses a wrong password with an HTTP error.
 */
public class FolderLoginCommandImpl extends FolderLoginCommand {

    public FolderLoginCommandImpl(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected String getPath() {
        return "api/v1/folders/login";
    }

    @Override
    protected ErrorHandler getErrorHandler() {
        return new FolderLoginErrorHandler(this);
    }
}
