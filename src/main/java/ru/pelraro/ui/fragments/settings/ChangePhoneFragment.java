/*
 * Lets the user enter a new phone number for the account and request a confirmation code for it.
 * The editor's validity callback enables the button and the keyboard submit together, and either
 * one runs requestCode. requestCode rejects a number equal to the account's current phone, checks
 * connectivity, disables the button and passes a RequestChangePhoneEvent to performAccess. That
 * event sends the login, the token read in onCreate and the formatted number, then shows progress.
 * Its callback re-enables the button and either gives the new code details to the mailbox host or
 * shows the error.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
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
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.ui.PictureBackgroundLoader;
import ru.pelraro.ui.fragments.view.RegPhoneEditor;
import ru.pelraro.ui.settings.AccountPhoneSettingsActivity;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.utils.PhoneUtils;

public class ChangePhoneFragment extends AccountPhoneFragment
{
    /**
     * Starts disabled and follows the number's validity; requestCode disables it while a request
     * runs, and either callback outcome enables it again if the fragment is still added.
     */
    private View changePhoneButton;

    private RegPhoneEditor phoneEditor;

    /**
     * Token supplied by the caller under "reg_token_check"; it is sent with the change request and
     * later given to the mailbox host next to the token the server returns.
     */
    private String regToken;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments must be set before creation, since getArguments() returns null otherwise
        // and this call would then throw.
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.change_phone_settings, null);

        loadAvatar(view);
        bindAccountInfo(view);

        changePhoneButton = view.findViewById(R.id.change_phone_button);
        // Stays disabled until the editor first reports a valid number, so an incomplete number
        // cannot be submitted by tapping.
        changePhoneButton.setEnabled(false);
        changePhoneButton.setOnClickListener(continueClickListener);

        phoneEditor = (RegPhoneEditor) view.findViewById(R.id.phone);
        Drawable drawable = getContext().getDrawable(R.drawable.ic_login_phone);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Validity changes drive both the button state and whether the keyboard action listener is
        // attached.
        phoneEditor.setPhoneTextLengthListener(phoneValidationListener);
        // Focus is taken here so that showSoftInput in onResume has a focused target.
        phoneEditor.requestFocus();

        PictureBackgroundLoader.create(getActivity(), (ImageView) view.findViewById(R.id.picture_background), R.color.main_background_color).load();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // SHOW_IMPLICIT only asks for the keyboard; the system may still decline to show it.
        imm.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            requestCode();
        }
    };

    /**
     * The normalized number is compared with the account's stored phone, and a match shows an
     * error without sending anything. Otherwise, when connected, the button is disabled before the
     * event is queued so that a second tap cannot send a duplicate request. The analytics action
     * is recorded in every branch, including the same-number and offline cases.
     */
    @Analytics
    private void requestCode() {
        // This is a plain string comparison, so a match needs getPhoneNumber's normalized form to
        // equal the stored phone exactly.
        if (getPhoneNumber().equals(AccountPhoneSettingsActivity.getAccountPhone(getActivity(), getAccountLogin())))
        {
            ErrorReporter.from(getContext())
                    .error()
                    .withMessage(getString(R.string.change_phone_phone_same))
                    .show();
        } else
        {
            // When this returns false nothing is sent and the button keeps its current state.
            if (checkConnectionOrReport(R.string.no_internet_request_code))
            {
                changePhoneButton.setEnabled(false);
                performAccess(new RequestChangePhoneEvent(ChangePhoneFragment.this));
            }
        }
        ContextWrapper analyticsContext;
        // getActivity is only used while the fragment is added.
        if (isAdded())
        {
            analyticsContext = getActivity();
        } else
        {
            analyticsContext = new DetachedAnalyticsContext();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "ConfirmNew_RequestCode");
        // Events are not tracked while the fragment is detached
        if (!(analyticsContext instanceof DetachedAnalyticsContext))
        {
            AnalyticsTracker.from(analyticsContext).trackEvent("PhoneNumber_Action", params);
        }
    }

    /**
     * Normalizes the editor text. The same value feeds the equality check, the request after
     * formatPhoneForRequest, and the mailbox host callback.
     */
    private String getPhoneNumber() {
        return PhoneUtils.normalizePhone(phoneEditor.getPhoneText());
    }

    private PhoneTextLengthChanged phoneValidationListener = new PhoneTextLengthChanged()
    {
        @Override
        public void onPhoneValidationChanged(final boolean valid)
        {
            // When the number turns invalid, the editor action listener is removed as well, so the
            // keyboard key can no longer trigger a request.
            changePhoneButton.setEnabled(valid);
            phoneEditor.setOnEditorActionListener(valid ? editorActionListener : null);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
        {
            // Unspecified, done and next are treated as submit and consumed even while the button
            // is disabled. Other actions return false and keep the editor's default handling.
            switch (actionId)
            {
            case EditorInfo.IME_ACTION_UNSPECIFIED:
            case EditorInfo.IME_ACTION_DONE:
            case EditorInfo.IME_ACTION_NEXT:
                // The button is disabled while a request runs, and so is the keyboard's submit.
                if (changePhoneButton.isEnabled())
                {
                    requestCode();
                }
                return true;
            default:
                return false;
            }
        }
    };

    /**
     * Read by RequestChangePhoneEvent, which reaches the fragment through its owner because it is
     * a static nested class.
     */
    public String getRegToken()
    {
        return regToken;
    }

    /**
     * Static, so it holds no implicit reference to the fragment. The owner is looked up when
     * access runs, and the callback gets the fragment through getCallHandler.
     */
    private static class RequestChangePhoneEvent extends FragmentAccessEvent<ChangePhoneFragment, DataManager.PhoneCodeCallback>
    {
        private static final long serialVersionUID = 7265114342663981031L;

        protected RequestChangePhoneEvent(ChangePhoneFragment owner)
        {
            super(owner);
        }

        @Override
        public void access(AccessHandler accessHandler) throws AccessibilityException
        {
            // If either lookup throws, no request is sent and progress is not shown.
            CommonDataManager manager = getDataManagerOrThrow();
            ChangePhoneFragment fragment = getOwnerOrThrow();

            manager.requestChangePhone(accessHandler, fragment.getAccountLogin(), fragment.getRegToken(), PhoneUtils.formatPhoneForRequest(fragment.getPhoneNumber()), this);
            // Progress is shown only after the request has been handed to the manager.
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.PhoneCodeCallback getCallHandler(@NonNull final ChangePhoneFragment fragment)
        {
            return new DataManager.PhoneCodeCallback()
            {
                @Override
                public void onCodeSent(String regToken, int length, int waitSeconds)
                {
                    // hideProgress runs whether or not the fragment is still added; the button and
                    // the host are touched only while it is.
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.changePhoneButton.setEnabled(true);
                        // Passes the old token from the arguments and the new token from the
                        // server, together with the code length, the wait time and the entered
                        // number.
                        fragment.getMailboxHost().onNewPhoneCodeSent(fragment.getRegToken(), regToken, length, waitSeconds, fragment.getPhoneNumber());
                    }
                }

                @Override
                public void onError(RequestError error)
                {
                    fragment.hideProgress();
                    if (fragment.isAdded())
                    {
                        fragment.changePhoneButton.setEnabled(true);
                        fragment.showRequestError(error);
                    }
                }
            };
        }
    }

}
