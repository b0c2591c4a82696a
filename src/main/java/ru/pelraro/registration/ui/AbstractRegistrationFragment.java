/*
 * Collects a name and an address, checks them against local rules, then runs the subclass's
 * address check through the arbiter and reacts on the main thread. Each Next press copies the
 * trimmed fields into accountData before any check, so it always holds the last input, even input
 * that fails. The views are bound in onCreateView, so onNextButtonClicked and setEmailSuggestions
 * need it to have run first. Server answers come through FormCallback and are dropped once the
 * fragment is detached. Counters and sticky flags on the form's use are kept for subclasses to
 * read.
 */
package ru.pelraro.registration.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import park.exchange.client.app.R;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.data.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;

/**
 * The registration form: first name, last name and the address (a login on getDomain, or a whole
 * address). Next checks the fields on the phone, then asks the server whether the address is free;
 * a taken one brings free ones to pick from. Once it is free the subclass registers the account
 * (processNextButtonClicked). What happened on the form is counted for analytics.
 */
public abstract class AbstractRegistrationFragment extends BaseMailFragment {
    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9._-]+(@[A-Za-z0-9.-]+\\.[A-Za-z]+)?");

    /**
     * One instance for the fragment's life, overwritten on each Next and read by subclasses and by
     * putExtrasInConfirmationIntent.
     */
    private final AccountData accountData = new AccountData();
    /**
     * The suggestions shown last; isSuggestedEmailUsed compares the address field against them.
     */
    private final List<String> suggestedEmails = new ArrayList<>();
    private EditText firstNameView;
    private EditText lastNameView;
    private EditText emailView;
    private ViewGroup suggestionsView;
    private View errorsView;
    private ViewGroup errorsList;
    /**
     * Counts Next presses that failed the local check, once per press however many errors it
     * found.
     */
    private int localErrorsCount;
    private int serverErrorsCount;
    private int nextButtonClicksCount;
    /**
     * nameErrors and secondNameErrors become true on the first empty field and are never reset.
     */
    private boolean nameErrors;
    private boolean secondNameErrors;
    private boolean suggestedEmailClicked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.registration_mycom_fragment, container, false);
        firstNameView = (EditText) root.findViewById(R.id.username);
        lastNameView = (EditText) root.findViewById(R.id.last_name);
        emailView = (EditText) root.findViewById(R.id.email);
        suggestionsView = (ViewGroup) root.findViewById(R.id.email_suggestions);
        errorsView = root.findViewById(R.id.reg_erros);
        errorsList = (ViewGroup) root.findViewById(R.id.linear_container);
        ((TextView) root.findViewById(R.id.email_domain)).setText("@" + getDomain());
        TextView agreement = (TextView) root.findViewById(R.id.agreement);
        // The string resource is HTML with the agreement URL formatted in; LinkMovementMethod
        // makes its links tappable.
        agreement.setText(Html.fromHtml(getString(R.string.registration_agreement, getAgreementUrl())));
        agreement.setMovementMethod(LinkMovementMethod.getInstance());
        root.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextButtonClicked();
            }
        });
        return root;
    }

    protected abstract String getDomain();

    protected abstract void processNextButtonClicked();

    protected abstract void startProgress();

    protected abstract void stopProgress();

    protected abstract CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd();

    protected abstract GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd();

    protected String getAgreementUrl() {
        return getString(R.string.registration_agreement_url);
    }

    public void onNextButtonClicked() {
        // Every press is counted, including ones that fail the local check.
        nextButtonClicksCount++;
        // Old messages are hidden and their rows removed first, so errors from earlier presses do
        // not pile up.
        hideErrorContainer();
        hideErrorViews();
        String firstName = firstNameView.getText().toString().trim();
        String lastName = lastNameView.getText().toString().trim();
        String login = emailView.getText().toString().trim();
        accountData.setFirstName(firstName);
        accountData.setLastName(lastName);
        accountData.setEmail(login.contains("@") ? login : login + "@" + getDomain());

        // Every field is checked before returning, so all faults show together.
        List<ErrorValue> errors = new ArrayList<>();
        if (firstName.isEmpty()) {
            nameErrors = true;
            errors.add(ErrorValue.EMPTY_FIRST_NAME);
        }
        if (lastName.isEmpty()) {
            secondNameErrors = true;
            errors.add(ErrorValue.EMPTY_LAST_NAME);
        }
        if (login.isEmpty()) {
            errors.add(ErrorValue.EMPTY_EMAIL);
        } else if (!ADDRESS.matcher(login).matches()) {
            errors.add(ErrorValue.INVALID_EMAIL);
        }
        if (!errors.isEmpty()) {
            localErrorsCount++;
            showResErrors(errors);
            return;
        }
        startProgress();
        // Observed on the main thread because onAnswer touches views.
        getCheckEmailCmd().execute(ArbiterProvider.getArbiter(getAppContext()))
                .observe(MailboxCommandHost.mainThread(), new FormCallback() {
                    @Override
                    void onAnswer(CommandStatus<?> status) {
                        stopProgress();
                        // Any non-OK status is shown as a network error and counted as a server
                        // error; on OK the data is taken as a Boolean, true meaning the address is
                        // free.
                        if (!ServerCommand.statusOK(status)) {
                            incServerErrorsCount();
                            addError(getString(R.string.registration_network_error));
                            showErrors();
                        } else if ((Boolean) status.getData()) {
                            processNextButtonClicked();
                        } else {
                            // A taken address shows EMAIL_EXISTS and then asks for free
                            // alternatives.
                            showResErrors(Collections.singletonList(ErrorValue.EMAIL_EXISTS));
                            requestEmailSuggestions();
                        }
                    }
                });
    }

    private void requestEmailSuggestions() {
        getGetAltEmailByNameCmd().execute(ArbiterProvider.getArbiter(getAppContext()))
                .observe(MailboxCommandHost.mainThread(), new FormCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    void onAnswer(CommandStatus<?> status) {
                        // On failure the earlier suggestions stay on screen unchanged.
                        if (ServerCommand.statusOK(status)) {
                            setEmailSuggestions((List<String>) status.getData());
                        }
                    }
                });
    }

    /**
     * Shows the addresses to pick from; a pick fills the address field.
     */
    protected void setEmailSuggestions(List<String> suggestions) {
        // The list and the rows are replaced rather than appended, so repeated answers do not
        // duplicate entries.
        suggestedEmails.clear();
        suggestedEmails.addAll(suggestions);
        suggestionsView.removeAllViews();
        for (final String suggestion : suggestions) {
            TextView view = new TextView(getContext());
            view.setText(suggestion);
            // setPadding takes raw pixels, so the spacing is 8 px above and below.
            view.setPadding(0, 8, 0, 8);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking only fills the field and sets a flag that stays true; the user still
                    // has to press Next.
                    suggestedEmailClicked = true;
                    emailView.setText(suggestion);
                }
            });
            suggestionsView.addView(view);
        }
    }

    private Context getAppContext() {
        return getContext().getApplicationContext();
    }

    public AccountData getAccountData() {
        return accountData;
    }

    /**
     * The default turns the error into a message row; subclasses can override it to react to
     * particular values.
     */
    protected void processError(ErrorValue error) {
        addError(getString(error.getMessageRes()));
    }

    /**
     * Shows the errors (ErrorValue) found on the phone or named by the server.
     */
    protected void showResErrors(List<?> errors) {
        // Each element is cast to ErrorValue, so a list holding anything else throws
        // ClassCastException.
        for (Object error : errors) {
            processError((ErrorValue) error);
        }
        showErrors();
    }

    /**
     * Only adds the row; showErrors must be called to make the container visible.
     */
    protected void addError(String message) {
        TextView view = new TextView(getContext());
        view.setText(message);
        errorsList.addView(view);
    }

    protected void showErrors() {
        errorsView.setVisibility(View.VISIBLE);
    }

    protected void hideErrorContainer() {
        errorsView.setVisibility(View.GONE);
    }

    protected void hideErrorViews() {
        errorsList.removeAllViews();
    }

    /**
     * The extras that tell the screen after the form which account it registered.
     */
    protected void putExtrasInConfirmationIntent(Intent intent) {
        // The extra carries the full address as built on the last Next press.
        intent.putExtra("login", accountData.getEmail());
    }

    protected void incServerErrorsCount() {
        serverErrorsCount++;
    }

    protected int getLocalErrorsCount() {
        return localErrorsCount;
    }

    protected int getServerErrorsCount() {
        return serverErrorsCount;
    }

    protected int getNextButtonClicksCount() {
        return nextButtonClicksCount;
    }

    protected boolean hasNameErrors() {
        return nameErrors;
    }

    protected boolean hasSecondNameErrors() {
        return secondNameErrors;
    }

    protected boolean isSuggestedEmailClicked() {
        return suggestedEmailClicked;
    }

    protected boolean isSuggestedEmailUsed() {
        return suggestedEmails.contains(emailView.getText().toString().trim());
    }

    /**
     * A server answer, taken while the form is still on screen.
     */
    private abstract class FormCallback implements ObservableCommand.ResultCallback<CommandStatus<?>> {
        abstract void onAnswer(CommandStatus<?> status);

        @Override
        public void onDone(CommandStatus<?> status) {
            // Fragment.getString and the view fields need an attached fragment, so answers
            // arriving after removal are dropped.
            if (isAdded()) {
                onAnswer(status);
            }
        }
    }
}
