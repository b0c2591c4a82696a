/*
 * Gives an Executor that posts each task to a Handler on the main looper, so delivered results run
 * on the main thread.
 */
package ru.pelraro.mailbox.cmd;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Where command results are delivered.
 */
public class MailboxCommandHost {
    private MailboxCommandHost() {
    }

    public static Executor mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return handler::post;
    }
}
