/*
 * Shows one list row per mailbox profile, each with a disabled checkbox that is always ticked, a
 * personal-data consent checkbox and a newsletter checkbox, under an explanatory header and above
 * a privacy-settings footer. Toggling either editable checkbox reads the MailboxProfile from the
 * checkbox tag, shows a non-cancelable progress dialog and hands an access event to performAccess.
 * The event's callback dismisses that dialog, reloads the profiles into the adapter and, on error,
 * shows an error report. A successful newsletter change also records the agreement through
 * setLicenseAgreement. The dialog is found again only by its fixed tag, so showing and dismissing
 * it must use the same string.
 */
package ru.pelraro.ui.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.TextStyler;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessRequest;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DomainPolicy;
import ru.pelraro.logic.content.impl.MailboxContextFactory;
import ru.pelraro.ui.dialogs.BaseLoadingDialog;
import ru.pelraro.ui.dialogs.MessageProgressDialog;
import ru.pelraro.ui.fragments.mailbox.BaseMailFragment;
import ru.pelraro.util.reporter.ErrorReporter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.LocatorService;

@LogConfig(logLevel = Level.D, logTag = "PersonalDataProcessingFragment")
public class PersonalDataProcessingFragment extends BaseMailFragment {

    private final static Log LOG = Log.getLog(PersonalDataProcessingFragment.class);

    private MailboxAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.personal_data_processing, null);
        final ListView list = (ListView)view.findViewById(R.id.list);
        View explainMessage = inflater.inflate(R.layout.pref_explain_message, null);
        View openPrivacyButton = inflater.inflate(R.layout.pref_privacy_settings_btn_container, null);
        // Header and footer are added before setAdapter, because on older platform versions adding
        // them afterwards throws.
        list.addHeaderView(explainMessage);
        list.addFooterView(openPrivacyButton);
        // Profiles are read once here and are read again only in onLoadingFinished after each
        // request.
        final List<MailboxProfile> profiles = CommonDataManager.from(getContext()).getMailboxProfiles();
        // The adapter gets the application context, so its data manager and locator are built from
        // that context and not from the activity.
        adapter = new MailboxAdapter(getContext().getApplicationContext(), profiles, optOutListener, newsletterListener);
        list.setAdapter(adapter);
        return view;
    }

    /**
     * The dialog cannot be cancelled while a request runs, and executePendingTransactions commits
     * it at once, so onLoadingFinished can find it by tag even when the callback arrives quickly.
     */
    private void showLoadingDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        BaseLoadingDialog messageProgress = new MessageProgressDialog();
        messageProgress.setCancelable(false);
        messageProgress.show(fm, "tag_loading_progress_dialog");
        getFragmentManager().executePendingTransactions();
    }

    /**
     * On a user toggle this runs setPersonalDataAgreement, which sends the request and may track
     * its own event, and then sends "UserOptOut_Action" with an empty map. One toggle can
     * therefore produce two events with that name.
     */
    private final CompoundButton.OnCheckedChangeListener optOutListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        @Analytics
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final MailboxProfile profile = (MailboxProfile)buttonView.getTag();
            setPersonalDataAgreement(profile, isChecked);
            @Nullable
            ContextWrapper context;
            // When the fragment is detached, getActivity would be null, so a
            // DetachedAnalyticsContext is used instead, and the instanceof check below then
            // suppresses tracking.
            if (isAdded()) {
                context = getActivity();
            }else{
                context = new DetachedAnalyticsContext();
            }
            final LinkedHashMap<String, String> p = new LinkedHashMap<>();
            if (!(context instanceof DetachedAnalyticsContext)) {
                AnalyticsTracker
                        .from(context)
                        .trackEvent("UserOptOut_Action", p);
            }
        }
    };

    /**
     * Unlike the consent box, the newsletter value is passed through as checked, not inverted.
     */
    private final CompoundButton.OnCheckedChangeListener newsletterListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final MailboxProfile profile = (MailboxProfile) buttonView.getTag();
            setNewsletterSubscription(isChecked, profile);
        }
    };

    /**
     * getView draws the consent box as the inverse of isDenyPersonalDataProcessing, so the request
     * carries !isChecked. Ticking the box sends false and records Action "on"; clearing it sends
     * true and records "off".
     */
    @Analytics
    private void setPersonalDataAgreement(MailboxProfile profile, Boolean isChecked) {
        // The dialog is shown before performAccess so that it already exists when a callback
        // dismisses it.
        showLoadingDialog();
        performAccess(new PersonalDataAccessEvent(this, profile.getLogin(), !isChecked));
        final @Nullable
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        }else{
            context = new DetachedAnalyticsContext();
        }
        final Map<String, String> params = new LinkedHashMap<>();
        // The policy is built from the logins that have personal-data access, and the "domain"
        // parameter is its domain for this profile, turned into text by String.valueOf.
        final DomainPolicy domainPolicy = new DomainPolicy(getPersonalDataAccounts());
        params.put("domain", String.valueOf(domainPolicy.getDomain(profile)));
        final boolean domainPolicyEnabled = domainPolicy.isDomainPolicyEnabled();
        final OptOutFormatter formatter = new OptOutFormatter();
        params.put("Action", String.valueOf(formatter.format(isChecked)));
        // the event is sent only when neither check reports true
        final boolean skipTracking = domainPolicyEnabled || formatter.isAnalyticsEnabled();
        // OptOutFormatter.isAnalyticsEnabled always returns false, so only domainPolicyEnabled and
        // attachment decide whether this event is sent.
        if (!(context instanceof DetachedAnalyticsContext) && !skipTracking) {
            AnalyticsTracker.from(context).trackEvent("UserOptOut_Action", params);
        }

    }

    private void setNewsletterSubscription(boolean isChecked, MailboxProfile profile) {
        showLoadingDialog();
        performAccess(new ReceiveNewslettersAccessEvent(this, profile.getLogin(), isChecked));
    }

    /**
     * Runs only after a successful newsletter change, with that change's value and login. It
     * stores the agreement flag for a context built from a new MailboxProfile of the login, then
     * tracks "LicenseAgreementSettings_Action" with "on" or "off".
     * OnOffFormatter.isAnalyticsEnabled always returns false, so tracking depends only on
     * attachment.
     */
    @Analytics
    private void setLicenseAgreement(final Boolean agreement, final String account) {
        CommonDataManager.from(getContext()).setAgreementAccepted(new MailboxContextFactory(new MailboxProfile(account)), agreement);
        final @Nullable
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        }else{
            context = new DetachedAnalyticsContext();
        }
        final Map<String, String> params = new LinkedHashMap<>();
        final OnOffFormatter formatter = new OnOffFormatter();
        params.put("action", String.valueOf(formatter.format(agreement)));
        final boolean skipTracking = formatter.isAnalyticsEnabled();
        if (!(context instanceof DetachedAnalyticsContext) && !skipTracking) {
            AnalyticsTracker.from(context).trackEvent("LicenseAgreementSettings_Action", params);
        }
    }

    private Set<String> getPersonalDataAccounts() {
        return CommonDataManager.from(getContext()).getPersonalDataLogins();
    }

    /**
     * Binds each MailboxProfile to a recycled row. The fragment's two listeners are shared by all
     * rows and find their profile through the checkbox tags set in getView.
     */
    private static final class MailboxAdapter extends BaseAdapter {

        private final CommonDataManager dataManager;
        /**
         * The empty list is replaced in the constructor. setProfiles later swaps the reference.
         */
        private List<MailboxProfile> profiles = new ArrayList<>();
        /**
         * Supplies the agreement date and the agreement flag, which are the same for every row.
         */
        private final LocatorService preferences;
        private final CompoundButton.OnCheckedChangeListener agreementListener;
        private final CompoundButton.OnCheckedChangeListener newsletterListener;

        public MailboxAdapter(Context context, List<MailboxProfile> profiles,
                              CompoundButton.OnCheckedChangeListener agreementListener,
                              CompoundButton.OnCheckedChangeListener newsletterListener) {
            this.profiles = profiles;
            this.agreementListener = agreementListener;
            this.newsletterListener = newsletterListener;
            dataManager = CommonDataManager.from(context);
            preferences = LocatorService.from(context);
        }

        @Override
        public int getCount() {
            return getProfiles().size();
        }

        @Override
        public Object getItem(final int position) {
            return getProfiles().get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Ids come from MailboxProfile.hashCode, so two profiles with equal hashes get the
            // same id.
            return getProfiles().get(position).hashCode();
        }

        /**
         * Caches view lookups for one row and is stored as the tag of the row's root view.
         */
        private final static class ViewHolder {
            private View immutableContainer;
            private View mutableContainer;
            private TextView categoryTitle;
            private TextView immutableTitle;
            private CheckBox immutableCheckbox;
            private TextView mutableTitle;
            private CheckBox mutableCheckbox;
            private View newsletterContainer;
            private TextView newsletterTitle;
            private CheckBox newsletterCheckbox;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            ViewHolder holder;

            // A row is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                final View view = inflater.inflate(R.layout.pref_item_expaned_container, null);
                convertView = view;
                holder = new ViewHolder();
                view.setTag(holder);
                holder.immutableCheckbox = (CheckBox)view.findViewById(android.R.id.checkbox);

                final ViewGroup categoryContainer = (ViewGroup)view.findViewById(R.id.category);
                holder.categoryTitle = (TextView)categoryContainer.findViewById(android.R.id.title);
                holder.immutableContainer = view.findViewById(R.id.immutable_checkbox);
                holder.immutableTitle      = (TextView)holder.immutableContainer.findViewById(android.R.id.title);
                holder.immutableCheckbox   = (CheckBox)holder.immutableContainer.findViewById(android.R.id.checkbox);

                holder.mutableContainer = view.findViewById(R.id.mutable_checkbox);
                holder.mutableTitle        = (TextView)holder.mutableContainer.findViewById(android.R.id.title);
                holder.mutableCheckbox     = (CheckBox)holder.mutableContainer.findViewById(android.R.id.checkbox);

                holder.newsletterContainer = view.findViewById(R.id.receive_newsletters_checkbox);
                holder.newsletterTitle = (TextView)holder.newsletterContainer.findViewById(android.R.id.title);
                holder.newsletterCheckbox = (CheckBox)holder.newsletterContainer.findViewById(android.R.id.checkbox);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The listener is cleared before setChecked because setChecked notifies it. Without
            // this, rebinding a recycled row would send a request for the previous profile's
            // state.
            holder.mutableCheckbox.setOnCheckedChangeListener(null);
            final MailboxProfile profile = profiles.get(position);
            final String account = profile.getLogin();
            // The shared listeners read the profile back from these tags to know which account to
            // change.
            holder.mutableCheckbox.setTag(profile);
            holder.newsletterCheckbox.setTag(profile);
            holder.categoryTitle.setText(account);
            // The first checkbox is always ticked and disabled for every profile.
            holder.immutableContainer.setEnabled(false);
            holder.immutableCheckbox.setEnabled(false);
            holder.immutableCheckbox.setChecked(true);
            TextStyler.setText(holder.immutableTitle, R.string.prefs_personal_data_immutable_checkbox);
            final Date agreementDate = preferences.getAgreementDate();
            // The flag is true only when the agreement flag is enabled and the account has
            // PERSONAL_DATA access. It decides whether the consent box and its title respond to
            // the user.
            final boolean license     = preferences.isAgreementEnabled() && dataManager.checkAccess(account, AccessRequest.PERSONAL_DATA);
            holder.mutableCheckbox.setOnCheckedChangeListener(null);
            holder.mutableCheckbox.setChecked(!profile.isDenyPersonalDataProcessing());
            holder.mutableContainer.setEnabled(license);
            TextStyler.setText(holder.mutableTitle, R.string.prefs_personal_data_mutable_checkbox);
            // The click listener is reset first, because a recycled row may still carry one from a
            // profile that had the flag set.
            holder.mutableTitle.setOnClickListener(null);
            if (license) {
                holder.mutableTitle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Toggling through the checkbox fires agreementListener just as a direct
                        // tap does.
                        holder.mutableCheckbox.toggle();
                    }
                });
            }
            holder.mutableCheckbox.setEnabled(license);
            // The listener is attached only after the checked state is set, so binding itself
            // sends no request.
            holder.mutableCheckbox.setOnCheckedChangeListener(agreementListener);

            // The newsletter box is enabled only when an agreement date exists and the account has
            // NEWSLETTERS access. With a null date it stays disabled whatever the access check
            // would say.
            final boolean checkAccess = agreementDate != null && dataManager.checkAccess(account, AccessRequest.NEWSLETTERS);
            LOG.d("Agreement date : " + agreementDate + ". Can send personal data : " + license
                    + ". Can send receive newsletters : " + checkAccess);
            holder.newsletterCheckbox.setOnCheckedChangeListener(null);
            holder.newsletterCheckbox.setChecked(dataManager.getNewslettersState(account));
            holder.newsletterContainer.setEnabled(checkAccess);
            // The title is two resource strings joined by a newline.
            final String newsletterString =
                    parent.getContext().getString(R.string.license_tick_below)
                            + '\n'
                            + parent.getContext().getString(R.string.license_contact_you);
            holder.newsletterTitle.setText(newsletterString);
            holder.newsletterCheckbox.setEnabled(checkAccess);
            holder.newsletterCheckbox.setOnCheckedChangeListener(newsletterListener);
            return convertView;
        }

        public List<MailboxProfile> getProfiles() {
            return profiles;
        }

        /**
         * The profile list is replaced and notifyDataSetChanged makes the visible rows rebind. It
         * returns this so calls can be chained.
         */
        public MailboxAdapter setProfiles(List<MailboxProfile> profiles) {
            this.profiles = profiles;
            notifyDataSetChanged();
            return this;
        }
    }

    /**
     * Runs after both success and failure. dismissAllowingStateLoss still works if the activity
     * state has already been saved. Rows are then redrawn from what the data manager now holds.
     */
    private void onLoadingFinished() {
        final DialogFragment pd = (DialogFragment)getFragmentManager()
                .findFragmentByTag("tag_loading_progress_dialog");
        pd.dismissAllowingStateLoss();
        final List<MailboxProfile> profiles = CommonDataManager.from(getContext()).getMailboxProfiles();
        adapter.setProfiles(profiles);
    }

    private void showOperationError() {
        ErrorReporter.from(getContext())
                .error()
                .withMessage(getString(R.string.operation_unsuccess))
                .show();
    }

    /**
     * Carries the login and the new consent value. access forwards them to the data manager with
     * this event as callback source, and getCallHandler binds both outcomes to the given fragment
     * instance.
     */
    private static final class PersonalDataAccessEvent extends FragmentAccessEvent<PersonalDataProcessingFragment, DataManager.PersonalDataCallback> {
        private static final long serialVersionUID = 4584893709799426680L;
        private final String mAccount;
        private final boolean mNewValue;

        protected PersonalDataAccessEvent(PersonalDataProcessingFragment ref, String account, boolean newValue) {
            super(ref);
            mAccount = account;
            mNewValue = newValue;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().setPersonalDataAgreement(handler, mAccount, mNewValue, this);
        }

        @NonNull
        @Override
        protected DataManager.PersonalDataCallback getCallHandler(@NonNull final PersonalDataProcessingFragment fragment) {
            return new DataManager.PersonalDataCallback() {
                @Override
                public void onSuccess() {
                    fragment.onLoadingFinished();
                }

                @Override
                public void onError() {
                    fragment.onLoadingFinished();
                    fragment.showOperationError();
                }
            };
        }
    }

    /**
     * Same flow for newsletters, except that a successful result also calls setLicenseAgreement
     * with the same value and login.
     */
    private static final class ReceiveNewslettersAccessEvent extends FragmentAccessEvent<PersonalDataProcessingFragment, DataManager.ConsentCallback> {
        private static final long serialVersionUID = 4214820207139937309L;
        private final String mAccount;
        private final boolean mNewValue;

        protected ReceiveNewslettersAccessEvent(PersonalDataProcessingFragment ref, String account, boolean newValue) {
            super(ref);
            mAccount = account;
            mNewValue = newValue;
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            getDataManagerOrThrow().setReceiveNewsletters(handler, mAccount, mNewValue, this);
        }

        @NonNull
        @Override
        protected DataManager.ConsentCallback getCallHandler(@NonNull final PersonalDataProcessingFragment fragment) {
            return new DataManager.ConsentCallback() {
                @Override
                public void onSuccess() {
                    fragment.onLoadingFinished();
                    fragment.setLicenseAgreement(mNewValue, mAccount);
                }

                @Override
                public void onError() {
                    fragment.onLoadingFinished();
                    fragment.showOperationError();
                }
            };
        }
    }

    /**
     * Maps true to "on" and false to "off"; a null Boolean throws on unboxing. isAnalyticsEnabled
     * is a constant false.
     */
    public static class OptOutFormatter implements AnalyticsFormatter<Boolean> {

        @Override
        public String format(Boolean result) {
            return result ? "on" : "off";
        }

        public boolean isAnalyticsEnabled() {
            return false;
        }
    }

    /**
     * Same mapping as OptOutFormatter: true gives "on", false gives "off", and isAnalyticsEnabled
     * is always false.
     */
    static class OnOffFormatter implements AnalyticsFormatter<Boolean> {

        @Override
        public String format(Boolean result) {
            return result ? "on" : "off";
        }

        public boolean isAnalyticsEnabled() {
            return false;
        }
    }

}
