package ru.pelraro.ui.fragments.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * Counts seconds down, showing them ("m:ss") in its counter text's %s; at zero its listener hears.
 */
public class CounterTextView extends AppCompatTextView {
    private String counterText = "%s";
    private CountListener listener;
    private Status status = Status.IDLE;
    private int secondsLeft;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            showCount();
            if (secondsLeft > 0) {
                postDelayed(this, 1000);
            } else {
                status = Status.FINISHED;
                if (listener != null) {
                    listener.onCountFinished();
                }
            }
        }
    };

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCounterText(String counterText) {
        this.counterText = counterText;
    }

    public void setCountListener(CountListener listener) {
        this.listener = listener;
    }

    public Status getStatus() {
        return status;
    }

    public void startCount(int seconds) {
        removeCallbacks(tick);
        secondsLeft = seconds;
        status = Status.RUNNING;
        showCount();
        postDelayed(tick, 1000);
    }

    private void showCount() {
        setText(String.format(counterText, String.format("%d:%02d", secondsLeft / 60, secondsLeft % 60)));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }

    public enum Status {
        IDLE, RUNNING, FINISHED
    }

    public interface CountListener {
        void onCountFinished();
    }
}
