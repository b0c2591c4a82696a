package ru.pelraro.ui.registration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;

import park.exchange.client.app.R;

import ru.pelraro.logic.navigation.restoreauth.MyComRegisterParams;
import ru.pelraro.logic.navigation.restoreauth.ReturnParams;
import ru.pelraro.logic.navigation.restoreauth.ReturnParamsStorage;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.ui.FragmentFactory;
import ru.pelraro.ui.RegistrationSteps;
import ru.pelraro.ui.fragments.mailbox.RegistrationMyComFragment;

/**
 * Registration of a new mailbox (ru.pelraro.auth.REGISTRATION): the phone permission, the phone
 * number and its code (phone_token, sms_phone in the intent), then the form. A registration
 * interrupted on the form is offered to be resumed first: the form comes back filled in.
 */
public class RegistrationPhoneActivity extends BaseRegistrationConfirmActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            ReturnParams interrupted = new ReturnParamsStorage(this).load();
            if (interrupted instanceof MyComRegisterParams) {
                offerReturn((MyComRegisterParams) interrupted);
            } else {
                showPhoneSteps();
            }
        }
    }

    /**
     * Continue fills the form in; start over drops the saved form. Only a cancelable return may be
     * dismissed, which leaves the screen.
     */
    private void offerReturn(final MyComRegisterParams params) {
        new AlertDialog.Builder(this)
                .setTitle(params.getTitleRes())
                .setMessage(params.getTextRes())
                .setCancelable(params.getCancelable())
                .setPositiveButton(R.string.registration_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        params.appendRegisterParams(getIntent());
                        showForm();
                    }
                })
                .setNegativeButton(R.string.registration_start_over, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ReturnParamsStorage(RegistrationPhoneActivity.this).clear();
                        showPhoneSteps();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void showPhoneSteps() {
        FragmentFactory first = RegistrationSteps.first(this);
        show(first.createFragment(this), first.getScreenTitleRes());
    }

    /**
     * The phone step is done: the form registers with its token.
     */
    public void onPhoneConfirmed(String phone, String phoneToken) {
        getIntent().putExtra("sms_phone", phone).putExtra("phone_token", phoneToken);
        showForm();
    }

    private void showForm() {
        show(new RegistrationMyComFragment(), R.string.registration_title);
    }

    private void show(Fragment fragment, int titleRes) {
        getSupportActionBar().setTitle(titleRes);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onAccountSignedIn() {
        ((RegistrationMyComFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .completeRegistration();
    }
}
