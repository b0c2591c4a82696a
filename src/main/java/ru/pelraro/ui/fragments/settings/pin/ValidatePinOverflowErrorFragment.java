/*
 * Lockout screen shown after too many wrong PINs. It counts down 30 seconds, one tick per second
 * on a Handler, and shows the time left. At zero it marks PIN entry as allowed and forwards to a
 * validation screen from the factory. The timer state, remaining seconds and stop time are kept in
 * SharedPreferences named by the lock-time key, so leaving and coming back resumes the countdown
 * minus the time spent away. PIN entry is ignored here, and a logout link is offered.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import park.exchange.client.app.R;

public class ValidatePinOverflowErrorFragment extends PinFragmentBase {

    /**
     * The countdown has finished and PIN entry may resume.
     */
    private static final int ENABLE_PIN_IMMEDIATELY = 2;

    /**
     * A countdown was paused and saved with its remaining seconds and stop time.
     */
    private static final int ENABLE_PIN_DELAYED     = 1;

    /**
     * No countdown in progress, and the default when nothing is stored. Resuming in this state
     * starts a fresh 30 seconds.
     */
    private static final int DISABLE_PIN            = 0;

    private TextView errorView;

    /**
     * Seconds still to show.
     */
    private long countDown;

    /**
     * Created with no Looper argument, so ticks run on the looper of the thread that builds the
     * fragment.
     */
    private Handler handler = new Handler();

    private Runnable tickRunnable = new CountDownRunnable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pin_validation_overflow_fragment, container, false);
        errorView = (TextView) view.findViewById(R.id.error);
        getPinEventListener().setErrorState(true);
        setupLogoutLink(view);
        return view;
    }

    private void setupLogoutLink(View view) {

        TextView logout = (TextView) view.findViewById(R.id.logout_link);

        String linkText = getString(R.string.error_pin_enter_overflow_link);
        SpannableString spanned = new SpannableString(linkText);
        // The span covers the whole link text.
        spanned.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);

        logout.setText(spanned);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getPinEventListener().onLogoutClicked();
            }
        });
    }

    private void scheduleTick() {
        // One tick per second.
        handler.postDelayed(tickRunnable, 1000);
    }

    private void cancelTick() {
        handler.removeCallbacks(tickRunnable);
    }

    private void tick() {
        // Example: with countDown 3, the ticks show 3, 2 and 1 while decrementing to 0, and the
        // next tick calls onOverflow, about three seconds later.
        if (countDown > 0) {
            showRemaining(countDown);
            scheduleTick();
            countDown--;
        } else {
            onOverflow();
        }
    }

    public static void setTimerState(Context context, String key, int state) {
        writeTimerState(getTimerPrefs(context, key), state);
    }

    private static void writeTimerState(SharedPreferences prefs, int state) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("pref_pin_enter_timer_state", state);
        edit.apply();
    }

    public static boolean isTimerRunning(Context context, String key) {
        SharedPreferences prefs = getTimerPrefs(context, key);
        int state = prefs.getInt("pref_pin_enter_timer_state", DISABLE_PIN);

        // A saved countdown that has already run out counts as not running.
        return state == ENABLE_PIN_DELAYED && remainingFromPrefs(prefs) > 0;
    }

    private static long remainingFromPrefs(SharedPreferences prefs) {
        // The defaults give a full 30 seconds, measured from a stop time of 0.
        long countDown = prefs.getLong("pref_count_down", 30);
        long stopTimerTime = prefs.getLong("pref_stop_timer_time", 0);
        // elapsedRealtime counts since boot and ignores wall-clock changes. It restarts at boot,
        // so a stored stop time can be later than now.
        long now = SystemClock.elapsedRealtime();
        return calcRemaining(countDown, stopTimerTime, now);
    }

    static long calcRemaining(long countDown, long stopTimerTime, long now) {
        // a stop time later than now is treated as 30 seconds ago
        long stopTimerTimeNormalized = stopTimerTime > now ?
                now - TimeUnit.SECONDS.toMillis(30) :
                stopTimerTime;
        // Example: countDown 30, stop 10000 ms, now 25500 ms gives 30 - 15500 / 1000 = 30 - 15 =
        // 15, using integer division. A stop time in the future becomes 30 seconds ago, so 30
        // saved seconds leave 0. A negative result is clamped to 0.
        long remaining = countDown - (now - stopTimerTimeNormalized) / 1000;
        if (remaining <= 0) {
            return 0;
        }
        return remaining;
    }

    private void saveCountDown(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("pref_count_down", countDown);
        // The stop time is the moment of saving, so the next read subtracts the time spent away.
        edit.putLong("pref_stop_timer_time", SystemClock.elapsedRealtime());
        edit.apply();
    }

    private static SharedPreferences getTimerPrefs(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = getTimerPrefs(getActivity(), getLockTimeKey());
        int state = prefs.getInt("pref_pin_enter_timer_state", DISABLE_PIN);
        // In the ENABLE_PIN_IMMEDIATELY state countDown keeps its field value, which is 0 on a new
        // instance, so tick forwards at once.
        if (state == DISABLE_PIN) {
            countDown = 30;
        } else if (state == ENABLE_PIN_DELAYED){
            countDown = remainingFromPrefs(prefs);
        }
        // The first tick shows the value immediately and schedules the next one.
        tick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending ticks are cancelled before saving. Every pause records the delayed state with
        // the current remaining seconds.
        cancelTick();
        writeTimerState(getTimerPrefs(getActivity(), getLockTimeKey()), ENABLE_PIN_DELAYED);
        saveCountDown(getTimerPrefs(getActivity(), getLockTimeKey()));
    }

    private void onOverflow() {
        // Entry is marked as allowed before leaving, so the next screen does not find a running
        // timer.
        writeTimerState(getTimerPrefs(getActivity(), getLockTimeKey()), ENABLE_PIN_IMMEDIATELY);
        forwardFragment(ValidatePinFragmentFactory.create(getActivity()));
    }

    private void showRemaining(long remaining) {
        String errorText = getString(R.string.error_pin_enter_overflow, String.valueOf(remaining));
        errorView.setText(errorText);
    }

    @Override
    protected void saveEnteredPin(Bundle savedInstanceState) {
    }

    @Override
    public void onPinEntered(PinCode pin) {
    }

    private class CountDownRunnable implements Runnable {
        @Override
        public void run() {
            tick();
        }
    }

    /**
     * Создает новый экземпляр фрагмента.
     *
     * @return - экземпляр {@code PinFragmentBase}
     */
    public static PinFragmentBase newInstance() {
        return new ValidatePinOverflowErrorFragment();
    }

    public static void resetTimer(Context context, String key) {
        // Clearing to DISABLE_PIN makes the next lockout screen start a fresh 30-second countdown.
        setTimerState(context, key, DISABLE_PIN);
    }

    @Override
    public String getFragmentTag() {
        return "VALIDATE_PIN_ERROR_OVERFLOW_FRAGMENT";
    }
}
