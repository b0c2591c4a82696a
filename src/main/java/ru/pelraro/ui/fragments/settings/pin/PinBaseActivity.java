/*
 * Shared base for the PIN screens. It hosts PinFragmentBase fragments in R.id.fragment_container
 * and locks the screen to portrait unless a boolean resource allows rotation. It also shows the
 * forgot-PIN logout dialog, tagged with RequestCode.EXIT_ALL; a positive answer comes back through
 * handleDialogResult, which sets the exit result code and finishes. Each concrete subclass
 * supplies its own lock-time key and calls applyScreenOrientation itself.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import park.exchange.client.app.R;

import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.ResourceResultDialog;
import ru.pelraro.ui.dialogs.BaseDialogFragment;
import ru.pelraro.ui.fragments.mailbox.CloudActivity;

public abstract class PinBaseActivity extends BaseMailActivity
        implements BaseDialogFragment.ResultHandler, CloudActivity, MailboxLifecycleHelper, FragmentHost, LockTimeProvider {

    @Override
    public void applyScreenOrientation() {
        // Rotation is governed by a boolean resource, so it can differ per device configuration.
        // When the resource is false the screen is forced to portrait; otherwise the parent's
        // orientation rule applies.
        if (!isRotationAllowed()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            super.applyScreenOrientation();
        }
    }

    private boolean isRotationAllowed() {
        return getResources().getBoolean(R.bool.enable_pin_settings_rotation);
    }

    @Override
    public void showFragment(final PinFragmentBase fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // replace removes whatever fragment currently sits in the container, which moves the flow
        // from one PIN step to the next. The fragment's own tag is used so it can be found again
        // by tag.
        ft.replace(R.id.fragment_container, fragment, fragment.getFragmentTag());
        ft.commit();
    }

    /**
     * Unlike showFragment, this adds without removing anything and without a transition.
     * PinChangeActivity and PinValidateActivity call it only when savedInstanceState is null, so a
     * restored fragment is not added a second time.
     */
    protected void addFragment(int container, final PinFragmentBase fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(container, fragment, fragment.getFragmentTag());
        ft.commit();
    }

    @Override
    public void showForgotPinDialog() {
        ResourceResultDialog dialog = ResourceResultDialog.newInstance(R.string.forgot_pin_dialog_title,
                R.string.forgot_pin_dialog_message, R.string.logout, R.string.cancel);
        // EXIT_ALL is the request code handleDialogResult matches when the dialog answers.
        dialog.setTarget(null, RequestCode.EXIT_ALL);
        getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, "exit_all_dialog_tag")
                .commitAllowingStateLoss();
    }

    @Override
    public void handleDialogResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only the positive answer to the logout dialog acts; cancel, or any other request code,
        // is ignored.
        if (requestCode == RequestCode.EXIT_ALL && resultCode == RESULT_OK) {
            finishWithExitResult();
        }
    }

    private void finishWithExitResult() {
        // result code telling the caller to exit all accounts
        setResult(7629);
        finish();
    }

    @Override
    public void setForgotPinVisible(boolean visible) {
        // do nothing
    }
}
