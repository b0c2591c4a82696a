package ru.pelraro.util.reporter;

import android.content.Context;
import android.os.Vibrator;
import android.widget.Toast;

/**
 * Tells the user of errors, as toasts, or by a short vibration when there is nothing to say.
 */
public class ErrorReporter {
    private static Toast shown;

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
     * Signals an error without text: a short vibration.
     */
    public void report() {
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(100);
    }

    /**
     * Takes the error on screen away.
     */
    public void clear() {
        if (shown != null) {
            shown.cancel();
            shown = null;
        }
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
            shown = Toast.makeText(context, text, duration);
            shown.show();
        }
    }
}
