package ru.pelraro.util.pin;

import android.content.Context;
import android.os.SystemClock;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Keeps when the PIN was last entered, so the lock timeout counts from then; the application
 * registers the one instance in the Locator.
 */
public class PinValidationService {

    /**
     * How long after the last PIN entry the app locks again; the PIN storage keeps the name.
     */
    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.pin_lock_timeout_immediately),
        ONE_MINUTE(R.string.pin_lock_timeout_one_minute),
        FIVE_MINUTES(R.string.pin_lock_timeout_five_minutes),
        FIFTEEN_MINUTES(R.string.pin_lock_timeout_fifteen_minutes),
        ONE_HOUR(R.string.pin_lock_timeout_one_hour);

        private final int summaryRes;

        PinExpiredTimeout(int summaryRes) {
            this.summaryRes = summaryRes;
        }

        public String getSummary(Context context) {
            return context.getString(summaryRes);
        }
    }

    private long lastValidation;

    /**
     * The stored timeout; IMMEDIATELY while none is stored.
     */
    public static PinExpiredTimeout getPinExpiredTimeout(Context context) {
        String name = CommonDataManager.from(context).getPinStorage().getTimeoutPin();
        return name == null ? PinExpiredTimeout.IMMEDIATELY : PinExpiredTimeout.valueOf(name);
    }

    /**
     * Starts the timeout again from now.
     */
    public synchronized void resetTimer() {
        lastValidation = SystemClock.elapsedRealtime();
    }
}
