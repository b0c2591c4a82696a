/*
 * Counts down whole seconds on the main thread: startCount shows the message with the seconds
 * left, then a handler ticks once a second until zero, when the status goes back to STOPPED and
 * the listener is told. stopCount and detaching remove pending ticks.
 */
package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A label that counts seconds down: it shows its message with the seconds left (the message's
 * "%d"), and tells its listener when the count reaches zero.
 */
public class CounterTextView extends TextView {

    public enum Status {
        STOPPED,
        RUNNING
    }

    public interface OnCountFinishedListener {
        void onCountFinished();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each tick takes a second off before showing; the tick that reaches zero shows
            // nothing new, so the label keeps showing 1 when the count ends.
            secondsLeft--;
            if (secondsLeft > 0) {
                showSeconds();
                handler.postDelayed(this, 1000);
            } else {
                status = Status.STOPPED;
                if (listener != null) {
                    listener.onCountFinished();
                }
            }
        }
    };
    private String message = "%d";
    private OnCountFinishedListener listener;
    private Status status = Status.STOPPED;
    private int secondsLeft;

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setOnCountFinishedListener(OnCountFinishedListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    public void startCount(int seconds) {
        handler.removeCallbacks(tick);
        // One is added because the first tick runs at once and subtracts it: startCount(3) shows 3
        // at once, then 2 and 1 a second apart, and finishes a second after 1. With zero or less
        // it finishes inside this call.
        secondsLeft = seconds + 1;
        status = Status.RUNNING;
        tick.run();
    }

    public void stopCount() {
        handler.removeCallbacks(tick);
        status = Status.STOPPED;
    }

    private void showSeconds() {
        setText(String.format(message, secondsLeft));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Dropping pending ticks keeps the handler from running them after the view leaves the
        // window.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
