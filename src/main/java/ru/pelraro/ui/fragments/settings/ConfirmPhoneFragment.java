/*
 * Runs the code confirmation screen for the account's current phone. It shows the masked number,
 * accepts a code whose length comes from the server, and steps through a small serializable set of
 * stages that reveal a countdown, then a request-call button, then a contact-support link. Token,
 * code length, wait time and stage come from the arguments on first creation and from the saved
 * bundle afterwards, and onCreateView asks the restored stage to redraw. Typing the full code
 * sends RequestCheckPhoneConfirmEvent, whose result goes to the mailbox host. The call button
 * sends RequestPhoneCallEvent, whose result updates the token, length and wait time and starts the
 * call countdown.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.RequestError;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.fragments.view.CounterTextView;
import ru.pelraro.ui.writemail.FeedbackActivity;

public class ConfirmPhoneFragment extends AccountPhoneFragment
{
    private View requestCallButton;
    private View contactSupportButton;
    private View requestCallView;
    private View contactSupportView;
    private CounterTextView counterText;
    private EditText codeText;
    /**
     * Replaced each time a call request succeeds; sent with every code check and call request.
     */
    private String regToken;
    /**
     * Serves both as the input filter's maximum and as the exact length that triggers a check.
     * Example: with 6, typing the sixth digit sends the check and a seventh is rejected by the
     * filter.
     */
    private int codeLength;
    /**
     * Length of the count started by the waiting stages.
     */
    private int waitSeconds;
    /**
     * Saved as a Serializable, so the current stage survives activity recreation.
     */
    private ScreenState screenState;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // A null bundle means first creation: the screen always starts by waiting for the code,
        // using the values the caller placed in the arguments.
        if (savedInstanceState == null)
        {
            screenState = new WaitingPhoneCodeState();
            regToken = getArguments().getString("reg_token");
            codeLength = getArguments().getInt("code_length");
            waitSeconds = getArguments().getInt("wait_seconds");
        } else
        {
            // These keys must match the ones written in onSaveInstanceState.
            screenState = (ScreenState) savedInstanceState.getSerializable("state_screen_state");
            regToken = savedInstanceState.getString("reg_token");
            codeLength = savedInstanceState.getInt("code_length");
            waitSeconds = savedInstanceState.getInt("wait_seconds");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT only asks for the keyboard; the system may still decline to show it.
        imm.showSoftInput(codeText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.confirm_phone_fragment, null);

        loadAvatar(view);
        bindAccountInfo(view);

        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        phoneView.setText(getMaskedPhone());

        counterText = (CounterTextView) view.findViewById(R.id.info_counter_label);

        codeText = (EditText) view.findViewById(R.id.code_text);
        codeText.requestFocus();
        requestCallView = view.findViewById(R.id.request_call_view);
        contactSupportView = view.findViewById(R.id.contact_support_view);
        // Caps input at codeLength; setCodeLength replaces this filter when the server sends a new
        // length.
        codeText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(codeLength) });
        codeText.addTextChangedListener(codeTextWatcher);

        requestCallButton = view.findViewById(R.id.request_call_btn);
        contactSupportButton = view.findViewById(R.id.contact_support_btn);
        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);

        // Must run after every view above is bound, because each stage sets the counter and both
        // action views.
        screenState.showStage(this);

        PictureBackgroundLoader.create(getActivity(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_screen_state", screenState);
        outState.putString("reg_token", regToken);
        outState.putInt("code_length", codeLength);
        outState.putInt("wait_seconds", waitSeconds);
    }

    @Analytics
    protected void requestPhoneCall(String login, String regToken)
    {
        // The parameters are not used, because RequestPhoneCallEvent reads login and token from
        // the fragment. The analytics action is recorded after the event is queued.
        performAccess(new RequestPhoneCallEvent(ConfirmPhoneFragment.this));
        ContextWrapper analyticsContext;
        if (isAdded())
        {
            analyticsContext = getActivity();
        } else
        {
            analyticsContext = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmOld_RequestCall");
        // Events are not tracked while the fragment is detached
        if (!(analyticsContext instanceof DetachedAnalyticsContext))
        {
            AnalyticsTracker.from(analyticsContext).trackEvent("PhoneNumber_Action", params);
        }
    }

    /**
     * Order matters: the token, length and wait time are stored and the field is cleared before
     * the new stage starts counting from waitSeconds.
     */
    protected void onCodeRequested(String regToken, int length, int waitSeconds)
    {
        setRegToken(regToken);
        setCodeLength(length);
        setWaitSeconds(waitSeconds);
        startWaitingForCall();
    }

    /**
     * The new stage shows the call-wait message, and when its count ends callWaitListener moves
     * the screen to ContactSupportState.
     */
    protected void startWaitingForCall()
    {
        screenState = new WaitingCallState();
        screenState.showStage(ConfirmPhoneFragment.this);
    }

    protected void setRegToken(String regToken)
    {
        this.regToken = regToken;
    }

    protected void setCodeLength(int codeLength)
    {
        this.codeLength = codeLength;
        // Reads codeText, so this must only run after onCreateView. Clearing the field drops any
        // partial code typed for the previous length.
        codeText.setText(null);
        codeText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(this.codeLength) });
    }

    protected void setWaitSeconds(int waitSeconds)
    {
        this.waitSeconds = waitSeconds;
    }

    /**
     * The parameters are not used; the event reads the token and the entered code from the
     * fragment when it runs.
     */
    protected void checkCode(String phone, String login, String regToken)
    {
        performAccess(new RequestCheckPhoneConfirmEvent(this));
    }

    private CounterTextView.OnCountFinishedListener codeWaitListener = new CounterTextView.OnCountFinishedListener()
    {
        @Override
        public void onCountFinished()
        {
            // When the first countdown ends, the request-call button is shown.
            screenState = new RequestCallState();
            screenState.showStage(ConfirmPhoneFragment.this);
        }
    };

    private CounterTextView.OnCountFinishedListener callWaitListener = new CounterTextView.OnCountFinishedListener()
    {
        @Override
        public void onCountFinished()
        {
            // When the call countdown ends, the screen moves to the contact-support link.
            screenState = new ContactSupportState();
            screenState.showStage(ConfirmPhoneFragment.this);
        }
    };

    private TextWatcher codeTextWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // Requires the exact length, so shorter text never sends a check. Because &&
            // short-circuits, connectivity is checked only once the length matches.
            if (s.length() == codeLength && checkConnectionOrReport(R.string.no_internet_phone_confirm))
            {
                checkCode(getEnteredCode(), getAccountLogin(), regToken);
            }
        }
    };

    private View.OnClickListener requestCallClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (checkConnectionOrReport(R.string.no_internet_request_call))
            {
                requestPhoneCall(getAccountLogin(), regToken);
            }
        }
    };

    private View.OnClickListener contactSupportClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            openContactSupport();
        }
    };

    @Analytics
    protected void openContactSupport()
    {
        // The feedback activity starts before analytics is recorded; ConfirmNewPhoneFragment calls
        // this through super and then adds its own action.
        startActivity(new Intent(getActivity(), FeedbackActivity.class));
        ContextWrapper analyticsContext;
        if (isAdded())
        {
            analyticsContext = getActivity();
        } else
        {
            analyticsContext = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmOld_ContactSupport");
        if (!(analyticsContext instanceof DetachedAnalyticsContext))
        {
            AnalyticsTracker.from(analyticsContext).trackEvent("PhoneNumber_Action", params);
        }
    }

    public String getRegToken()
    {
        return regToken;
    }

    /**
     * Raw field text, read by the check events when they run rather than when they are queued.
     */
    protected String getEnteredCode()
    {
        return codeText.getText().toString();
    }

    public EditText getCodeEditText()
    {
        return codeText;
    }

    /**
     * First stage: the counter is visible and both action views are hidden. When the count ends,
     * codeWaitListener switches to RequestCallState.
     */
    private static class WaitingPhoneCodeState extends ScreenState
    {
        private WaitingPhoneCodeState()
        {
            super();
        }

        @Override
        public void showStage(final ConfirmPhoneFragment fragment)
        {
            fragment.counterText.setVisibility(View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
            handleCount(fragment, R.string.code_wait, fragment.codeWaitListener);
        }

        /**
         * Rebinds the message and the listener every time, but starts a count only when the
         * counter is not already RUNNING. A running count therefore continues, now with the new
         * message and listener.
         */
        protected void handleCount(final ConfirmPhoneFragment fragment, final int messageId, final CounterTextView.OnCountFinishedListener listener)
        {
            fragment.counterText.setMessage(fragment.getString(messageId));
            fragment.counterText.setOnCountFinishedListener(listener);
            if (fragment.counterText.getStatus() != CounterTextView.Status.RUNNING)
            {
                fragment.counterText.startCount(fragment.waitSeconds);
            }
        }
    }

    /**
     * Extends WaitingPhoneCodeState only to reuse handleCount. It shows the same views as that
     * stage, with the call-wait message and callWaitListener.
     */
    private static class WaitingCallState extends WaitingPhoneCodeState
    {
        private WaitingCallState()
        {
            super();
        }

        @Override
        public void showStage(ConfirmPhoneFragment fragment)
        {
            fragment.counterText.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.GONE);
            handleCount(fragment, R.string.request_call_wait, fragment.callWaitListener);
        }
    }

    /**
     * Replaces the counter text with a fixed message and shows the call button. No count runs, so
     * this stage changes only when startWaitingForCall is called.
     */
    private static class RequestCallState extends ScreenState
    {
        private RequestCallState()
        {
            super();
        }

        @Override
        public void showStage(ConfirmPhoneFragment fragment)
        {
            fragment.counterText.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            fragment.counterText.setText(R.string.request_call_info);
        }
    }

    /**
     * Leaves the counter's visibility as the previous stage set it, and shows only the support
     * link of the two action views.
     */
    private static class ContactSupportState extends ScreenState
    {
        private ContactSupportState()
        {
            super();
        }

        @Override
        public void showStage(ConfirmPhoneFragment fragment)
        {
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            fragment.counterText.setText(R.string.contact_support_info);
        }
    }

    /**
     * Serializable so that the current stage can be saved. The subclasses have no fields, so only
     * the stage's type is restored.
     */
    private abstract static class ScreenState implements Serializable
    {
        abstract void showStage(ConfirmPhoneFragment fragment);
    }

    private static class RequestPhoneCallEvent extends FragmentAccessEvent<ConfirmPhoneFragment, DataManager.PhoneCodeCallback>
    {
        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestPhoneCallEvent(ConfirmPhoneFragment owner)
        {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException
        {
            ConfirmPhoneFragment fragment = getOwnerOrThrow();

            // Sends only the login and the token; the server's new values reach the screen through
            // onCodeRequested, which subclasses can override.
            getDataManagerOrThrow().requestPhoneCall(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.PhoneCodeCallback getCallHandler(@NonNull final ConfirmPhoneFragment fragment)
        {
            return new DataManager.PhoneCodeCallback()
            {
                @Override
                public void onCodeSent(String regToken, int length, int waitSeconds)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.onCodeRequested(regToken, length, waitSeconds);
                    }
                }

                @Override
                public void onError(RequestError error)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.showRequestError(error);
                    }
                }
            };
        }
    }

    private static class RequestCheckPhoneConfirmEvent extends FragmentAccessEvent<ConfirmPhoneFragment, DataManager.PhoneConfirmCallback>
    {
        private static final long serialVersionUID = 7225124342663981031L;

        protected RequestCheckPhoneConfirmEvent(ConfirmPhoneFragment owner)
        {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException
        {
            ConfirmPhoneFragment fragment = getOwnerOrThrow();

            getDataManagerOrThrow().checkPhoneCode(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getEnteredCode(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.PhoneConfirmCallback getCallHandler(@NonNull final ConfirmPhoneFragment fragment)
        {
            return new DataManager.PhoneConfirmCallback()
            {
                @Override
                public void onConfirmed(String loginId)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        // The host receives the loginId returned by the server.
                        fragment.getMailboxHost().onOldPhoneConfirmed(loginId);
                    }
                }

                @Override
                public void onError(RequestError error)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        // Clearing the field means a new code must reach full length again before
                        // the next check is sent.
                        fragment.codeText.setText(null);
                        fragment.showRequestError(error);
                        if (error.getType() == RequestError.Type.ATTEMPTS_EXCEEDED)
                        {
                            fragment.getMailboxHost().onAttemptsExceeded();
                        }
                    }
                }
            };
        }
    }
}
