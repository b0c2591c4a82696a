/*
 * Settings-side PIN screen that either sets a new PIN or checks the current one, depending on the
 * intent action. onCreate wires the toolbar, an optional title and the snackbar host. On first
 * creation it adds SetPinFragment for "action_set_pin". For "action_validate_pin" it adds the
 * lockout fragment while the timer for this screen's key is running, and ValidatePinFragment
 * otherwise. Fragments post messages through showMessage, and a successful VALIDATE_PIN result
 * closes the screen.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.SnackbarUpdater;
import ru.pelraro.ui.CustomToolbar;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.mailbox.CloudMessageBuilder;
import ru.pelraro.ui.fragments.utils.NavigationBackListener;
import ru.pelraro.util.reporter.ErrorReporter;

public class PinChangeActivity extends PinBaseActivity {

    private SnackbarUpdater snackbarUpdater;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pin_change);
        CustomToolbar toolbar = (CustomToolbar) findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(
                new NavigationBackListener(this));

        // -100 is the fallback when no title extra was passed; in that case the toolbar keeps its
        // default title.
        int titleRes = getIntent().getIntExtra("pin_change_extra_key_title", -100);
        if (titleRes != -100) {
            toolbar.setTitle(getString(titleRes));
        }
        snackbarUpdater = new SnackbarUpdater(
                (ViewGroup) findViewById(R.id.coordinator_layout),
                LayoutInflater.from(getContext()),
                getContext());

        // Runs only on first creation, because after recreation the fragment manager restores the
        // fragment already added and adding again would stack a second copy.
        if (savedInstanceState == null) {
            String action = getIntent().getAction();
            // An action other than the two known ones adds no fragment and leaves the container
            // empty.
            if ("action_set_pin".equals(action)) {
                addFragment(R.id.fragment_container, new SetPinFragment());
            } else if ("action_validate_pin".equals(action)) {
                if (ValidatePinOverflowErrorFragment.isTimerRunning(this, getPinLockTimeKey())) {
                    ErrorReporter.from(getContext()).clear();
                    addFragment(R.id.fragment_container, ValidatePinOverflowErrorFragment.newInstance());
                } else {
                    addFragment(R.id.fragment_container, ValidatePinFragment.newInstance(this));
                }
            }
        }
    }

    @Override
    public boolean showMessage(CloudMessageBuilder builder) {
        snackbarUpdater.show(builder);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Orientation is reapplied on every start, so the resource flag also holds after returning
        // from another screen.
        applyScreenOrientation();
    }

    @Override
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // A VALIDATE_PIN success finishes this screen; every other result falls through to the
        // parent handling.
        if (requestCode == RequestCode.VALIDATE_PIN && resultCode == RESULT_OK) {
            finish();
        } else {
            super.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public String getPinLockTimeKey() {
        // Differs from the key PinValidateActivity returns, so the lockout timers of this settings
        // flow and of the unlock screen are tracked apart.
        return "pin_lock_time_change";
    }
}
