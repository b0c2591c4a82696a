/*
 * Validation screen after a wrong PIN, with fingerprint unlock added. Counting of wrong PINs and
 * the lockout come from ValidatePinErrorFragment. Fingerprint handling goes through
 * FingerprintPinController: the listener is set on attach and cleared on detach, and fingerprint
 * work starts on resume and listening stops on pause. A successful scan takes the same success
 * path as a correct PIN, and a failed scan is reported, shown and tracked.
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

public class ValidatePinFingerprintFragment extends ValidatePinErrorFragment implements FingerprintListener {

    private FingerprintPinController fingerprintController = new FingerprintPinController();

    /**
     * Stores the count under the same key the inherited onCreate reads, so this screen continues
     * the wrong-entry count.
     */
    public static PinFragmentBase newInstance(int enterCount) {
        PinFragmentBase fragment = new ValidatePinFingerprintFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("extra_enter_count", enterCount);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The int code is converted so the controller can recognise its fingerprint permission
        // request.
        fingerprintController.onPermissionResult(getActivity(), RequestCode.from(requestCode), permissions, grantResults);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // super sets the error title and restores the count before the button is handed to the
        // controller.
        super.onViewCreated(view, savedInstanceState);
        final View fingerprintButton = view.findViewById(R.id.fingerprint_button);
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
        // Every resume checks the permission again and, when it is granted and a sensor is
        // available, starts listening.
        fingerprintController.requestFingerprintPermission(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping on pause keeps the sensor unused while another screen is in front.
        fingerprintController.stopFingerprintAuth();
    }

    @Override
    public void onAuthSucceeded() {
        // Fingerprint success skips the wrong-entry count and ends validation directly.
        onValidationSuccess();
    }

    @Override
    @Analytics
    public void onAuthFailed() {
        ErrorReporter.from(getContext()).report();
        fingerprintController.showSnackbar(getActivity(), getResources()
                .getString(R.string.pin_fingerptint_auth_fail));
        ContextWrapper context;
        // Tracking happens only while the fragment is added. Otherwise the detached context stops
        // the event from being sent.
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
        // The fingerprint option is hidden after too many failed scans. PIN entry and its own
        // count still apply.
        fingerprintController.onMaxAttemptsReached(getActivity());
    }
}
