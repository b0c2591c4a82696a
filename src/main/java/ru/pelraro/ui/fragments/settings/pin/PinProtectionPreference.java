/*
 * Settings entry for app protection. Its title reflects fingerprint support, and a click either
 * asks for the current PIN first or opens ProtectionSettingsActivity directly. When a PIN is set,
 * PinChangeActivity starts in validate mode for a result under VALIDATE_PIN_BEFORE_ENTER_SETTINGS,
 * so the hosting activity receives the outcome.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PinProtectionPreference extends Preference {

    public PinProtectionPreference(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public PinProtectionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinProtectionPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onBindView(View view) {
        // The title is recomputed on each bind, so a newly granted permission changes the label
        // the next time the list is drawn.
        setTitle(getTitleRes(getContext()));
        super.onBindView(view);
    }

    public static int getTitleRes(Context context) {
        // The fingerprint title needs both the permission and the hardware check to pass.
        return (Permission.USE_FINGERPRINT.isGranted(context) && FingerprintHelper.isAvailable(context)) ?
                R.string.pin_protection_and_finger : R.string.pin_protection;
    }

    @Override
    protected void onClick() {
        if (ProtectionSettingsActivity.isPinEnabled(getContext())) {
            openPinValidation();
        } else {
            openSettings();
        }
    }

    private void openSettings() {
        // Both launch paths cast the context to Activity, so this preference must sit on a screen
        // hosted by an activity.
        Intent intent = new Intent(getContext(), ProtectionSettingsActivity.class);
        ((Activity) getContext()).startActivity(intent);
    }

    private void openPinValidation() {
        Intent intent = new Intent(getContext(), PinChangeActivity.class);
        intent.setAction("action_validate_pin");
        intent.putExtra("pin_change_extra_key_title", R.string.pin_protection);
        ((Activity) getContext()).startActivityForResult(intent,
                RequestCode.VALIDATE_PIN_BEFORE_ENTER_SETTINGS.id());
    }
}
