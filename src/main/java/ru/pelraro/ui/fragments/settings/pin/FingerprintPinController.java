/*
 * Drives the fingerprint part of a PIN screen. It checks or requests the permission, then, if the
 * sensor is available, shows the fingerprint button and starts listening with a callback that
 * forwards results to the listener set by the host fragment. setRootView must be called before
 * authentication starts, because the button is looked up in that view. Host fragments relay
 * permission results and pause to it.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.view.View;

import park.exchange.client.app.R;

import ru.pelraro.logic.content.Permission;
import ru.pelraro.ui.RequestCode;

public class FingerprintPinController {

    private View fingerprintView;

    private FingerprintAuthenticator fingerprintAuthenticator = new FingerprintAuthenticator();

    private FingerprintAuthCallback authCallback = new FingerprintAuthCallback();

    public void onPermissionResult(Activity activity, RequestCode requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes are ignored.
        if (requestCode == RequestCode.GET_FINGERPRINT_PERMISSION) {
            // A denied permission, or an interrupted request (no results), leaves the button hidden
            // and listening off.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startFingerprintAuth(activity);
            }
        }
    }

    protected void showFingerprintButton(final Activity activity) {
        // The fragments pass the button itself as the root view. View.findViewById returns the
        // view itself when its own id matches.
        View fingerprintButton = fingerprintView.findViewById(R.id.fingerprint_button);
        fingerprintButton.setVisibility(View.VISIBLE);
        // Tapping only shows a hint. Authentication runs through the listening callback, not
        // through the click.
        fingerprintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSnackbar(activity, activity.getResources().getString(R.string.pin_fingerptint_sensor));
            }
        });
    }

    public void onMaxAttemptsReached(Activity activity) {
        // Hides the button but does not stop listening.
        fingerprintView.findViewById(R.id.fingerprint_button).setVisibility(View.GONE);
        showSnackbar(activity, activity.getString(R.string.fingerprint_to_many_attempts));
    }

    public void showSnackbar(Activity activity, String message) {
        // Anchored to the activity's content view, so it does not depend on the view set through
        // setRootView.
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        Snackbar.make(rootView, message, Snackbar.LENGTH_SHORT).show();
    }

    public void requestFingerprintPermission(Activity activity) {
        // When permission is already granted, listening starts at once. Otherwise it starts later
        // from onPermissionResult.
        if (Permission.USE_FINGERPRINT.isGranted(activity)) {
            startFingerprintAuth(activity);
        } else {
            Permission.USE_FINGERPRINT.request(activity, RequestCode.GET_FINGERPRINT_PERMISSION);
        }
    }

    private void startFingerprintAuth(Activity activity) {
        // With no usable sensor, the button stays hidden and nothing listens.
        if (FingerprintAuthenticator.isAvailable(activity)){
            showFingerprintButton(activity);
            fingerprintAuthenticator.startListening(activity, authCallback);
        }
    }

    public void stopFingerprintAuth() {
        fingerprintAuthenticator.stopListening();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void setFingerprintListener(FingerprintListener listener) {
        // A null listener detaches the fragment from the callback.
        authCallback.setListener(listener);
    }

    public void setRootView(View view) {
        fingerprintView = view;
    }

}
