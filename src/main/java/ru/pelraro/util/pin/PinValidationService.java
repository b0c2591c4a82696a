package ru.pelraro.util.pin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;

/**
 * Keeps whether the app is locked: it is from its start until the PIN is entered, and again when
 * it comes back after it was away (none of its screens started) longer than the lock timeout. The
 * application registers the one instance in the Locator and as the watcher of its screens.
 */
public class PinValidationService implements Application.ActivityLifecycleCallbacks {

    /**
     * How long the app may be away before it locks again; the PIN storage keeps the name.
     */
    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.pin_lock_timeout_immediately, 0),
        ONE_MINUTE(R.string.pin_lock_timeout_one_minute, 1),
        FIVE_MINUTES(R.string.pin_lock_timeout_five_minutes, 5),
        FIFTEEN_MINUTES(R.string.pin_lock_timeout_fifteen_minutes, 15),
        ONE_HOUR(R.string.pin_lock_timeout_one_hour, 60);

        private final int summaryRes;
        private final long minutes;

        PinExpiredTimeout(int summaryRes, long minutes) {
            this.summaryRes = summaryRes;
            this.minutes = minutes;
        }

        public String getSummary(Context context) {
            return context.getString(summaryRes);
        }

        public long getMillis() {
            return TimeUnit.MINUTES.toMillis(minutes);
        }
    }

    private boolean locked = true;
    private int startedScreens;
    /**
     * When the app's last started screen stopped; -1 while one is started or the last one only
     * turned with the device.
     */
    private long leftAt = -1;

    /**
     * The stored timeout; IMMEDIATELY while none is stored.
     */
    public static PinExpiredTimeout getPinExpiredTimeout(Context context) {
        String name = CommonDataManager.from(context).getPinStorage().getTimeoutPin();
        return name == null ? PinExpiredTimeout.IMMEDIATELY : PinExpiredTimeout.valueOf(name);
    }

    /**
     * The PIN must be entered before the app goes on.
     */
    public synchronized boolean isPinExpired(Context context) {
        return locked && ProtectionSettingsActivity.isPinEnabled(context);
    }

    /**
     * The PIN was entered or set: the app is open until it is away longer than the timeout.
     */
    public synchronized void resetTimer() {
        locked = false;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        if (startedScreens++ == 0 && leftAt >= 0
                && SystemClock.elapsedRealtime() - leftAt >= getPinExpiredTimeout(activity).getMillis()) {
            locked = true;
        }
        leftAt = -1;
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        if (--startedScreens == 0 && !activity.isChangingConfigurations()) {
            leftAt = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
