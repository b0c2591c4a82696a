/*
 * Full-screen unlock screen that asks for the PIN, with a picture background, a dark status bar
 * and a forgot-PIN button that opens the inherited logout dialog. On first creation it adds the
 * lockout fragment while the timer for its own key runs, and ValidatePinFragment otherwise.
 * Fragments show or hide the forgot button through setForgotPinVisible. validatePinIfNeeded is
 * overridden with an empty body here.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.SnackbarUpdater;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;

public class PinValidateActivity extends PinBaseActivity {

    private SnackbarUpdater snackbarUpdater;
    private View forgotPinButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout flags let content draw under the status bar, while the bar itself gets a dark
        // color.
        setupStatusBar();

        setContentView(R.layout.pin_validate);
        // Kept as a field for setForgotPinVisible, which toggles it after creation.
        forgotPinButton = findViewById(R.id.forgot_pin_button);

        PictureBackgroundLoader
                .create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color)
                .load();

        setupForgotPinButton();
        snackbarUpdater = new SnackbarUpdater((ViewGroup) findViewById(R.id.coordinator_layout), LayoutInflater.from(getContext()), getContext());

        if (savedInstanceState == null) {
            // Same lockout choice as the validate path in PinChangeActivity, but keyed by this
            // screen's own lock-time key.
            if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getPinLockTimeKey())) {
                addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
            } else {
                addFragment(R.id.fragment_container, ValidatePinFragment.newInstance(this));
            }
        }
    }

    private void setupStatusBar() {
        getWindow().getDecorView()
                .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(ContextCompat.getColor(getContext(), R.color.statusbar_dark));
    }

    @Override
    public void setForgotPinVisible(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // it toggles.
        forgotPinButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    private void setupForgotPinButton() {
        findViewById(R.id.forgot_pin_button).setOnClickListener(new ForgotPinClickListener());
    }

    @Override
    protected void validatePinIfNeeded() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyScreenOrientation();
    }

    @Override
    public boolean showMessage(CloudMessageBuilder builder) {
        snackbarUpdater.show(builder);
        return true;
    }

    @Override
    public String getPinLockTimeKey() {
        // Differs from PinChangeActivity's key, so unlock lockouts and settings lockouts use
        // separate timers.
        return "pin_lock_time_validate";
    }

    private class ForgotPinClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showForgotPinDialog();
        }
    }
}
