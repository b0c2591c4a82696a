/*
 * Shows a title-less dialog that cannot be cancelled and asks the user to accept changed license
 * terms. It holds linked terms, privacy and summary text, a required license checkbox and an
 * optional newsletter checkbox. onViewCreated wires the views, and the accept button goes ahead
 * only once the license box is checked. Acceptance starts a background event that stamps the
 * agreement date and enables newsletters for each supported mailbox profile. When the newsletter
 * question is on screen, a second event saves the user's choice per profile. Link taps and
 * acceptance reach analytics only while the fragment is attached to an activity.
 */
package ru.pelraro.ui.dialogs;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.CallHandler;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.ui.AnalyticsContact;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.util.span.LinkSpan;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.LocatorService;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "PrivacyAgreementChangedDialog")
public class PrivacyAgreementChangedDialog extends BaseDialogFragment implements LinkSpan.LinkClickListener {

    /**
     * Static so that the static nested events below can use it to warn about profiles that do not
     * support newsletters.
     */
    private static final Log log = Log.getLog(PrivacyAgreementChangedDialog.class);

    /**
     * Bundle key telling whether the newsletter question was visible when state was saved;
     * onSaveInstanceState writes it and wasNewslettersVisible reads it back.
     */
    private static final String IS_VISIBLE_RECEIVE_NEWSLETTERS = "is_visible_receive_newsletters";

    /**
     * These four fields are set in onViewCreated; the click handlers and onSaveInstanceState read
     * them and assume view creation has already run.
     */
    private CheckBox newslettersCheckbox;
    private LinearLayout newslettersContainer;
    private CheckBox licenseCheckbox;
    private FontTextView necessaryAcceptText;

    /**
     * Takes no arguments; everything shown comes from the configuration and the data manager at
     * view creation.
     */
    public static PrivacyAgreementChangedDialog newInstance() {
        return new PrivacyAgreementChangedDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        // Back press and outside taps cannot close the dialog, so the accept button is the only
        // way out.
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; fixMinimumWidth later adjusts the root's minimum width
        // against the screen.
        return inflater.inflate(R.layout.privacy_agreement_changed_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // On recreation after the newsletter question was visible, the flag is reset here, before
        // initNewslettersViews. That method sets it back to true while the question is still
        // unanswered, so the reset only stays when an answer was recorded in the meantime.
        if (wasNewslettersVisible(savedInstanceState)) {
            CommonDataManager.from(getContext()).setNewslettersEnabled(false);
        }
        initLicenseMessage(view);
        initSummaryMessage(view);
        // The accept listener reads licenseCheckbox and necessaryAcceptText only when tapped, so
        // wiring it before initLicenseViews assigns them is fine.
        initAcceptButton(view);
        initLicenseViews(view);
        initNewslettersViews(view);
        fixMinimumWidth(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the newsletter question's visibility; the next onViewCreated uses it to decide
        // whether to reset the newsletters flag.
        outState.putBoolean(IS_VISIBLE_RECEIVE_NEWSLETTERS, newslettersContainer.getVisibility() == View.VISIBLE);
    }

    private void initLicenseViews(View view) {
        necessaryAcceptText = (FontTextView) view.findViewById(R.id.necessary_accept_agreement_text);
        licenseCheckbox = (CheckBox) view.findViewById(R.id.license_checkbox);
        FontTextView licenseCheckboxText = (FontTextView) view.findViewById(R.id.license_checkbox_text);

        // Tapping the label toggles the checkbox, so the whole label acts as part of the control.
        licenseCheckboxText.setClickableStyle(true);
        licenseCheckboxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenseCheckbox.toggle();
            }
        });
    }

    private void initNewslettersViews(View view) {
        newslettersContainer = (LinearLayout) view.findViewById(R.id.receive_newsletters_container);
        newslettersCheckbox = (CheckBox) newslettersContainer.findViewById(R.id.receive_newsletters_checkbox);
        final FontTextView newslettersCheckboxText = (FontTextView) newslettersContainer.findViewById(R.id.receive_newsletters_checkbox_text);

        newslettersCheckboxText.setClickableStyle(true);
        newslettersCheckboxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newslettersCheckbox.toggle();
            }
        });

        DataManager dataManager = CommonDataManager.from(getContext());
        // An already answered question hides both the title and the container, which also makes
        // onAcceptClicked skip the newsletter analytics and event. Otherwise newsletters default
        // to enabled while the question is shown.
        if (dataManager.isNewslettersAnswered()) {
            view.findViewById(R.id.receive_newsletters_title).setVisibility(View.GONE);
            newslettersContainer.setVisibility(View.GONE);
        } else {
            dataManager.setNewslettersEnabled(true);
        }
    }

    private void initAcceptButton(View view) {
        view.findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a checked license box, the first tap reveals the hint and later taps
                // change nothing until the box is checked.
                if (licenseCheckbox.isChecked()) {
                    onAcceptClicked();
                } else if (necessaryAcceptText.getVisibility() != View.VISIBLE) {
                    necessaryAcceptText.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void initLicenseMessage(View view) {
        // This view id comes from ru.pelraro.libverify's R, not from the app's R.
        TextView licenseMessage = (TextView) view.findViewById(ru.pelraro.libverify.R.id.message);

        String termsText = getString(R.string.license_terms);
        String privacyText = getString(R.string.license_privacy_policy);
        // The terms, privacy and accept phrases are substituted into the message template; the two
        // link spans are then placed at the first index where each substituted phrase appears.
        String rawText = String.format(getString(R.string.license_changes_message), termsText, privacyText, getString(R.string.license_accept));
        Context context = getContext().getApplicationContext();
        Configuration config = ConfigProvider.from(context).getConfiguration();
        // Example: if rawText is "Read Terms and Policy" and termsText is "Terms", termsStart is 5
        // and the span covers 5 to 10.
        int termsStart = rawText.indexOf(termsText);
        int privacyStart = rawText.indexOf(privacyText);

        Spannable licenseChangesSpan = Spannable.Factory.getInstance().newSpannable(rawText);
        // Passing this as listener routes taps on either span to onLinkClicked, which tells them
        // apart by comparing the URL with the configuration.
        licenseChangesSpan.setSpan(new LinkSpan(context, config.getTermsOfUseUrl(), this), termsStart, termsStart + termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        licenseChangesSpan.setSpan(new LinkSpan(context, config.getPrivacyPolicyUrl(), this), privacyStart, privacyStart + privacyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        licenseMessage.setText(licenseChangesSpan);
        // LinkMovementMethod is what lets the TextView deliver taps to the LinkSpans.
        licenseMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initSummaryMessage(View view) {
        TextView summaryMessage = (TextView) view.findViewById(R.id.license_summary_message);

        String hereText = getString(R.string.license_here);
        // Example: summary "Summary." plus " " plus "here" gives length 13, so the span covers 9
        // to 13, exactly the trailing "here".
        String rawText = getString(R.string.license_change_high_level_summary) + " " + hereText;
        Context context = getContext().getApplicationContext();
        Configuration config = ConfigProvider.from(context).getConfiguration();
        String licenseUrl = config.getLicenseUrl();

        // A null or empty license URL hides the whole summary instead of showing text with no
        // link.
        if (!TextUtils.isEmpty(licenseUrl)) {
            Spannable licenseChangesSpanHighLevelSummary = Spannable.Factory.getInstance().newSpannable(rawText);
            licenseChangesSpanHighLevelSummary.setSpan(new LinkSpan(context, licenseUrl, this), rawText.length() - hereText.length(), rawText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            summaryMessage.setText(licenseChangesSpanHighLevelSummary);
            summaryMessage.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            summaryMessage.setVisibility(View.GONE);
        }
    }

    private boolean wasNewslettersVisible(@Nullable Bundle savedInstanceState) {
        // False on first creation, when the bundle is null, and when the key was never saved.
        return savedInstanceState != null && savedInstanceState.getBoolean(IS_VISIBLE_RECEIVE_NEWSLETTERS, false);
    }

    // the dialog must not be wider than the screen
    private void fixMinimumWidth(View view) {
        // Only the minimum width is cleared, and only when it exceeds the display width in pixels;
        // other size constraints of the layout stay as they are.
        if (view.getMinimumWidth() > getResources().getDisplayMetrics().widthPixels) {
            view.setMinimumWidth(0);
        }
    }

    @Analytics
    private void onAcceptClicked() {
        // The agreement event always starts. The newsletter analytics and consent event run only
        // when the newsletter question is on screen. dismiss() follows once the events have been
        // started.
        startAccessEvent(new SetupPrivacyAgreementEvent(this));
        // The checkbox is read twice, once for analytics and once for the consent event, both
        // after the agreement event has started.
        if (newslettersContainer.getVisibility() == View.VISIBLE) {
            trackAcceptAnalytics(newslettersCheckbox.isChecked());
            startAccessEvent(new ReceiveNewslettersAccessEvent(this, newslettersCheckbox.isChecked()));
        }
        dismiss();
        // When the fragment is no longer added, a DetachedAnalyticsContext is chosen, and the
        // instanceof check below then skips tracking.
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        // LinkedHashMap keeps the parameters in insertion order.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Accept");
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("LicenseAgreementPrompt_Action", params);
        }
    }

    @Analytics
    private void trackAcceptAnalytics(Boolean isNewslettersAccepted) {
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Accept");
        AnalyticsContact analyticsContact = new AnalyticsContact();
        // The "contact" parameter is the string form of what AnalyticsContact derives from the
        // newsletter choice.
        params.put("contact", String.valueOf(analyticsContact.evaluate(isNewslettersAccepted)));
        boolean isForbidden = analyticsContact.shouldSkip();
        // The event is sent only when attached and when shouldSkip, asked of the same
        // AnalyticsContact after evaluate, does not forbid it.
        if (!(contextWrapper instanceof DetachedAnalyticsContext) && !isForbidden) {
            AnalyticsTracker.from(contextWrapper).trackEvent("LicenseAgreement_Action", params);
        }
    }

    @Override
    public void onLinkClicked(@NonNull String link) {
        // Matching is exact string equality against the current configuration, checked in order
        // terms, privacy, license; a link matching none of them is not tracked.
        final Configuration config = ConfigProvider.from(getContext()).getConfiguration();
        if (link.equals(config.getTermsOfUseUrl())) {
            trackTermsClick();
        } else if (link.equals(config.getPrivacyPolicyUrl())) {
            trackPolicyClick();
        } else if (link.equals(config.getLicenseUrl())) {
            trackHereClick();
        }
    }

    @Analytics
    private void trackTermsClick() {
        // Same attached-only rule as the other trackers; the three link trackers differ only in
        // the Action value: terms, policy or here.
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "terms");
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("LicenseAgreementPrompt_Action", params);
        }
    }

    @Analytics
    private void trackPolicyClick() {
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "policy");
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("LicenseAgreementPrompt_Action", params);
        }
    }

    @Analytics
    private void trackHereClick() {
        ContextWrapper contextWrapper = isAdded() ? getActivity() : new DetachedAnalyticsContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "here");
        if (!(contextWrapper instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(contextWrapper).trackEvent("LicenseAgreementPrompt_Action", params);
        }
    }

    /**
     * Static, so it holds the dialog only through FragmentAccessEvent's owner; it uses a plain
     * CallHandler because it reports back only through onEventComplete.
     */
    private static class SetupPrivacyAgreementEvent extends FragmentAccessEvent<PrivacyAgreementChangedDialog, CallHandler> {

        private static final long serialVersionUID = -4012242893933452234L;


        SetupPrivacyAgreementEvent(PrivacyAgreementChangedDialog owner) {
            super(owner);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            // The acceptance is recorded in LocatorService before any data is written.
            Locator.from(getAppContextOrThrow()).locate(LocatorService.class).onAgreementAccepted();
            CommonDataManager dataManager = getDataManagerOrThrow();
            // The agreement date is the moment the event runs.
            dataManager.setPrivacyAgreementDate(new Date());
            // Every profile that supports newsletters gets them enabled here, whatever the
            // checkbox says; the user's actual choice is sent separately by
            // ReceiveNewslettersAccessEvent.
            for (MailboxProfile profile : dataManager.getMailboxProfiles()) {
                if (dataManager.isNewslettersSupported(profile)) {
                    dataManager.enableNewsletters(new MailboxContextFactory(profile), true);
                } else {
                    log.w("Profile with login = " + profile.getLogin() + " is invalid or not supported receive newsletters feature");
                }
            }
            // Signals completion once every profile has been handled.
            onEventComplete();
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull PrivacyAgreementChangedDialog dialog) {
            return new CallHandler();
        }
    }

    /**
     * Carries the checkbox value as a final field so the choice survives with the event.
     */
    private static class ReceiveNewslettersAccessEvent extends FragmentAccessEvent<PrivacyAgreementChangedDialog, CallHandler> {

        private static final long serialVersionUID = 9067295857469948043L;

        private final boolean mIsAcceptReceiveNewsletter;

        ReceiveNewslettersAccessEvent(PrivacyAgreementChangedDialog owner, boolean isAcceptReceiveNewsletter) {
            super(owner);
            mIsAcceptReceiveNewsletter = isAcceptReceiveNewsletter;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            final CommonDataManager dataManager = getDataManagerOrThrow();
            for (MailboxProfile profile : dataManager.getMailboxProfiles()) {
                final String login = profile.getLogin();
                if (dataManager.isNewslettersSupported(profile)) {
                    // One save request per supported profile; the login is captured as a final
                    // local so the callback records consent for the right account.
                    dataManager.saveNewslettersState(handler, login, mIsAcceptReceiveNewsletter,
                            new DataManager.Callback<DataManager.ConsentCallback>() {
                                @Override
                                public void handle(DataManager.CallbackInvoker<DataManager.ConsentCallback> queue) {
                                    queue.invoke(new DataManager.ConsentCallback() {

                                        @Override
                                        public void onSuccess() {
                                            // Local consent and the asked flag are written only on
                                            // success; onError leaves both untouched for that
                                            // login.
                                            dataManager.setNewslettersConsent(login, mIsAcceptReceiveNewsletter);
                                            dataManager.setConsentAsked(login, true);
                                        }

                                        @Override
                                        public void onError() {
                                        }
                                    });
                                }
                            });
                } else {
                    log.w("Profile with login = " + login + " is invalid or not supported receive newsletters feature");
                }
            }
            // Reached after the loop has issued each request.
            onEventComplete();
        }

        @NonNull
        @Override
        protected CallHandler getCallHandler(@NonNull PrivacyAgreementChangedDialog dialog) {
            return new CallHandler();
        }
    }
}
