package ru.pelraro.data.cmd.server;

import android.content.Context;

import ru.pelraro.logic.content.ProgressDetachable;
import ru.pelraro.mailbox.cmd.Command;

/**
 * The avatar upload of a just-registered account, whose end a CommandListener hears of.
 */
public class AvatarUploadCommand extends ChangeAvatarCommand implements Command {

    public AvatarUploadCommand(Context context, Params params, ProgressDetachable<?, AvatarProgress> progress) {
        super(context, params, progress);
    }

    /**
     * The server took the image.
     */
    public boolean isSuccessful() {
        return ServerCommand.statusOK(getResult());
    }
}
