package ru.pelraro.util.reporter;

import android.content.Context;
import android.widget.Toast;

/**
 * Tells the user of errors, as toasts.
 */
public class ErrorReporter {
    private final Context context;

    private ErrorReporter(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ErrorReporter from(Context context) {
        return new ErrorReporter(context);
    }

    public Message error() {
        return new Message(context);
    }

    /**
     * One message; an important one stays on screen longer.
     */
    public static class Message {
        private final Context context;
        private String text;
        private int duration = Toast.LENGTH_SHORT;

        Message(Context context) {
            this.context = context;
        }

        public Message withMessage(String text) {
            this.text = text;
            return this;
        }

        public Message important() {
            duration = Toast.LENGTH_LONG;
            return this;
        }

        public void show() {
            Toast.makeText(context, text, duration).show();
        }
    }
}
