/*
 * Reuses ConfirmPhoneFragment's confirmation screen for the new number: it relabels the phone
 * field, shows the number masked, and swaps in the new-phone server calls while keeping the
 * parent's stages and code watcher. A full-length code reaches checkCode, which queues
 * RequestCheckPhoneConfirmEvent. A confirmation normalizes the returned number and passes it to
 * the mailbox host. An error clears the code and, on ATTEMPTS_EXCEEDED, also notifies the host.
 * Requesting a call queues RequestPhoneCallEvent; on success it stores the new token, code length
 * and wait time and switches to the call-waiting stage.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import ru.pelraro.utils.PhoneUtils;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

public class ConfirmNewPhoneFragment extends ConfirmPhoneFragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        RegView regView = (RegView) view.findViewById(R.id.phone_layout);
        regView.setLabel(getString(R.string.account_settings_new_phone));
        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        // Overwrites the text the parent set from getMaskedPhone, using PhoneEditor.maskPhone on
        // getPhone().
        phoneView.setText(PhoneEditor.maskPhone(getPhone(), 0, '*'));
        return view;
    }

    @Override
    @Analytics
    protected void openContactSupport()
    {
        // The parent starts the feedback activity and records ConfirmOld_ContactSupport, so while
        // attached both that action and ConfirmNew_ContactSupport are recorded.
        super.openContactSupport();
        ContextWrapper analyticsContext;
        if (isAdded())
        {
            analyticsContext = getActivity();
        } else
        {
            analyticsContext = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmNew_ContactSupport");
        // Events are not tracked while the fragment is detached
        if (!(analyticsContext instanceof DetachedAnalyticsContext))
        {
            AnalyticsTracker.from(analyticsContext).trackEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    @Analytics
    protected void requestPhoneCall(String login, String regToken)
    {
        // The login and regToken parameters are not used, because the event reads login, token and
        // phone from the fragment when it runs. super is not called, so only
        // ConfirmNew_RequestCall is recorded.
        performAccess(new RequestPhoneCallEvent(this));
        ContextWrapper analyticsContext;
        if (isAdded())
        {
            analyticsContext = getActivity();
        } else
        {
            analyticsContext = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmNew_RequestCall");
        if (!(analyticsContext instanceof DetachedAnalyticsContext))
        {
            AnalyticsTracker.from(analyticsContext).trackEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    protected void checkCode(String phone, String login, String regToken)
    {
        // The parameters are not used; the event reads the token and the entered code from the
        // fragment when it runs.
        performAccess(new RequestCheckPhoneConfirmEvent(ConfirmNewPhoneFragment.this));
    }

    protected void onPhoneConfirmed(String confirmedPhone)
    {
        // The number returned by the server is normalized before it reaches the host.
        String phone = PhoneUtils.normalizePhone(confirmedPhone);
        getMailboxHost().onNewPhoneConfirmed(phone);
    }

    private static class RequestPhoneCallEvent extends FragmentAccessEvent<ConfirmNewPhoneFragment, DataManager.PhoneCodeCallback>
    {
        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestPhoneCallEvent(ConfirmNewPhoneFragment owner)
        {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException
        {
            ConfirmNewPhoneFragment fragment = getOwnerOrThrow();

            // Unlike the parent's call request, this one also sends the number from getPhone().
            getDataManagerOrThrow().requestNewPhoneCall(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getPhone(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.PhoneCodeCallback getCallHandler(@NonNull final ConfirmNewPhoneFragment fragment)
        {
            return new DataManager.PhoneCodeCallback()
            {
                @Override
                public void onCodeSent(String regToken, int length, int waitSeconds)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.hideProgress();
                        // The server's token replaces the stored one. setCodeLength then clears
                        // the field and resets the length filter before the call-waiting countdown
                        // starts.
                        fragment.setRegToken(regToken);
                        fragment.setCodeLength(length);
                        fragment.setWaitSeconds(waitSeconds);
                        fragment.startWaitingForCall();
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

    private static class RequestCheckPhoneConfirmEvent extends FragmentAccessEvent<ConfirmNewPhoneFragment, DataManager.NewPhoneConfirmCallback>
    {
        private static final long serialVersionUID = 7265214342663981031L;

        protected RequestCheckPhoneConfirmEvent(ConfirmNewPhoneFragment owner)
        {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException
        {
            ConfirmNewPhoneFragment fragment = getOwnerOrThrow();

            // Sends the field text as it is when access runs; the parent's watcher only gets here
            // once the text length equals the code length.
            getDataManagerOrThrow().checkNewPhoneCode(handler, fragment.getAccountLogin(), fragment.getRegToken(), fragment.getEnteredCode(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.NewPhoneConfirmCallback getCallHandler(@NonNull final ConfirmNewPhoneFragment fragment)
        {
            return new DataManager.NewPhoneConfirmCallback()
            {
                @Override
                public void onConfirmed(String phone)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.onPhoneConfirmed(phone);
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
                        fragment.getCodeEditText().setText(null);
                        fragment.showRequestError(error);
                        // The error is shown first, and ATTEMPTS_EXCEEDED is then also reported to
                        // the host.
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
