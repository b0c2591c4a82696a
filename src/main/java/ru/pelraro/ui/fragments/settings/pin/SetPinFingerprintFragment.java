/*
 * Adds fingerprint unlock to the PIN validation screen through FingerprintPinController. The
 * fragment sets the listener on attach and clears it on detach. It starts fingerprint work on
 * resume and stops listening on pause, so the sensor is used only while the screen is in front. A
 * successful scan takes the same path as a correct PIN. A failure reports an error, shows a
 * snackbar and sends an analytics event.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.reporter.ErrorReporter;

public class SetPinFingerprintFragment extends ValidatePinFragment implements FingerprintListener {

    private FingerprintPinController fingerprintController = new FingerprintPinController();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Converts the raw int code before relaying it, so the controller can match its own
        // request code.
        fingerprintController.onPermissionResult(getActivity(), RequestCode.from(requestCode), permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final View fingerprintButton = view.findViewById(R.id.fingerprint_button);
        // The button itself is given as the root view in which the controller looks for it.
        fingerprintController.setRootView(fingerprintButton);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        fingerprintController.setFingerprintListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        fingerprintController.setFingerprintListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission is checked again on every resume. This may bring up the system permission
        // dialog.
        fingerprintController.requestFingerprintPermission(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Listening stops whenever the screen is paused.
        fingerprintController.stopFingerprintAuth();
    }

    @Override
    public void onAuthSucceeded() {
        // A recognised fingerprint counts as a correct PIN.
        onValidationSuccess();
    }

    @Override
    @Analytics
    public void onAuthFailed() {
        ErrorReporter.from(getContext()).report();
        fingerprintController.showSnackbar(getActivity(), getResources()
                .getString(R.string.pin_fingerptint_auth_fail));
        ContextWrapper context;
        // The analytics event is sent only while the fragment is attached to an activity. A
        // detached context makes the tracking step skip.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Result", "Failed");
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("PinEnter_Action", params);
        }
    }

    @Override
    public void onTooManyAttempts() {
        ErrorReporter.from(getContext()).report();
        // Hides the fingerprint button and shows a message. PIN entry stays available.
        fingerprintController.onMaxAttemptsReached(getActivity());
    }
}
