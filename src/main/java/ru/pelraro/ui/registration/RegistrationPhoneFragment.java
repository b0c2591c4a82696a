/*
 * Runs the phone step as two server requests on one screen. Send code runs SendPhoneCodeCmd for
 * the typed number, and its success reveals the code field and the confirm button. Confirm runs
 * ConfirmPhoneCmd with the number and code, and its success hands the number and returned token to
 * RegistrationPhoneActivity.onPhoneConfirmed, so that activity must host the fragment. Both
 * requests go through run and answer through a Step.
 */
package ru.pelraro.ui.registration;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;

import park.exchange.client.app.R;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.network.NetworkCommand;
import ru.pelraro.registration.request.ConfirmPhoneCmd;
import ru.pelraro.registration.request.SendPhoneCodeCmd;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

/**
 * The phone step of a registration: the number, then the code the server sends to it. A right
 * code gives the host the phone and its token; a refusal shows the server's message.
 */
public class RegistrationPhoneFragment extends BaseMailFragment {
    /**
     * Bound in onCreateView; the click handlers and Step read them, so they hold only while the
     * view exists.
     */
    private EditText phoneView;
    private EditText codeView;
    private TextView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.registration_phone_fragment, container, false);
        phoneView = (EditText) view.findViewById(R.id.phone);
        codeView = (EditText) view.findViewById(R.id.phone_code);
        errorView = (TextView) view.findViewById(R.id.phone_error);
        view.findViewById(R.id.phone_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code step is made visible only after the server accepts sending a code; the
                // answer's data is not used here.
                run(new SendPhoneCodeCmd(getAppContext(), getPhone()), new Step() {
                    @Override
                    void onOk(Object length) {
                        codeView.setVisibility(View.VISIBLE);
                        view.findViewById(R.id.phone_confirm).setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        view.findViewById(R.id.phone_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured once, so the host gets the number that went out with this confirm
                // request even if the field changes before the answer.
                final String phone = getPhone();
                // The code is trimmed like the number, so spaces typed around it are not sent.
                ConfirmPhoneCmd.Params params = new ConfirmPhoneCmd.Params(phone, codeView.getText().toString().trim());
                run(new ConfirmPhoneCmd(getAppContext(), params), new Step() {
                    @Override
                    void onOk(Object token) {
                        ((RegistrationPhoneActivity) getActivity()).onPhoneConfirmed(phone, (String) token);
                    }
                });
            }
        });
        return view;
    }

    private Context getAppContext() {
        return getContext().getApplicationContext();
    }

    private String getPhone() {
        return phoneView.getText().toString().trim();
    }

    /**
     * Clears the previous refusal before each request, then observes the result on the main
     * thread, where Step touches views.
     */
    private void run(BaseCommand<?, CommandStatus<?>> command, Step step) {
        errorView.setText(null);
        command.execute(ArbiterProvider.getArbiter(getAppContext())).observe(MailboxCommandHost.mainThread(), step);
    }

    /**
     * One request's answer, taken while the step is still on screen.
     */
    private abstract class Step implements ObservableCommand.ResultCallback<CommandStatus<?>> {
        abstract void onOk(Object data);

        @Override
        public void onDone(CommandStatus<?> status) {
            // An answer that arrives after the fragment left its activity is dropped, since the
            // views, getString and getActivity need it attached.
            if (!isAdded()) {
                return;
            }
            if (ServerCommand.statusOK(status)) {
                onOk(status.getData());
            } else {
                errorView.setText(serverMessage(status));
            }
        }

        private String serverMessage(CommandStatus<?> status) {
            try {
                // A network response carries the server's text in its JSON "error" field; other
                // data, or JSON without a readable "error" string, falls back to the generic
                // network error string.
                if (status.getData() instanceof NetworkCommand.Response) {
                    return ((NetworkCommand.Response) status.getData()).getJson().getString("error");
                }
            } catch (JSONException e) {
                // the answer said nothing readable
            }
            return getString(R.string.registration_network_error);
        }
    }
}
