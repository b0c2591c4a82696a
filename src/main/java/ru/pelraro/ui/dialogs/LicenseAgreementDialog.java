/*
 * Shows the first-run license and privacy agreement with links to the terms of use and the privacy
 * policy, plus an opt-in newsletter checkbox, and records the user's choice. The user can leave
 * only through Accept or Cancel. Accept stores the agreement and the newsletter setting and then
 * dismisses. Cancel marks the agreement as shown and finishes the activity together with those
 * below it that share its affinity. Link taps come back through onLinkClicked, which tells the two
 * links apart by their configured URLs, and each outcome is reported as a LicenseAgreement_Action
 * event while the fragment is still attached.
 */
package ru.pelraro.ui.dialogs;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.ui.AnalyticsContact;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.util.LocatorService;
import ru.pelraro.util.span.LinkSpan;
import ru.pelraro.utils.Locator;

public class LicenseAgreementDialog extends DialogFragment implements LinkSpan.LinkClickListener {

	private CheckBox newsletterCheckBox;

	public static LicenseAgreementDialog newInstance() {
		return new LicenseAgreementDialog();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setCancelable(false) makes back presses and outside taps do nothing, so only the two
		// buttons close the dialog.
		setStyle(STYLE_NO_TITLE, 0);
		setCancelable(false);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.initial_privacy_agreement_dialog, container, true);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// All bindings happen here, before any click can arrive; the accept handler relies on the
		// newsletterCheckBox field that bindNewsletterCheckbox sets.
		bindMessage(view);
		bindAcceptButton(view);
		bindCancelButton(view);
		bindNewsletterCheckbox(view);
		fixMinimumWidth(view);
	}

	private void bindNewsletterCheckbox(View view) {
		newsletterCheckBox = (CheckBox) view.findViewById(R.id.receive_newsletters_checkbox);
		FontTextView text = (FontTextView) view.findViewById(R.id.receive_newsletters_checkbox_text);
		text.setClickableStyle(true);
		// Tapping the label text also toggles the checkbox, so the whole row acts as one control.
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				newsletterCheckBox.toggle();
			}
		});
	}

	private void bindAcceptButton(View view) {
		view.findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAccept(newsletterCheckBox.isChecked());
			}
		});
	}

	private void bindCancelButton(View view) {
		view.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	private void bindMessage(View view) {
		// The message view id comes from the libverify R class, not the app's own, so the inflated
		// layout must contain a view with that id.
		final TextView message = (TextView) view.findViewById(ru.pelraro.libverify.R.id.message);
		final Context appContext = getContext().getApplicationContext();
		String termsOfUse = getString(R.string.license_terms_of_use);
		String policyOfPrivacy = getString(R.string.license_privacy_policy);
		String messageFormat = getString(R.string.initial_agreement_message);
		// Both link phrases are put into the message format and then found again with indexOf to
		// place the spans. For example, format "Accept %s and %s" with phrases "Terms" and
		// "Policy" gives "Accept Terms and Policy", with spans 7 to 12 and 17 to 23. indexOf finds
		// only the first occurrence of each phrase.
		String messageText =  String.format(messageFormat, termsOfUse, policyOfPrivacy);
		final Configuration configuration = ConfigProvider.from(getContext()).getConfiguration();

		int startTermsOfUse = messageText.indexOf(termsOfUse);
		int startPolicyOfPrivacy = messageText.indexOf(policyOfPrivacy);

		Spannable spannable = Spannable.Factory.getInstance().newSpannable(messageText);
		// Each span carries its URL and this dialog as the click listener, so taps arrive in
		// onLinkClicked.
		spannable.setSpan(new LinkSpan(
						appContext,
						configuration.getTermsOfUseUrl(),
						this
				),
				startTermsOfUse,
				startTermsOfUse + termsOfUse.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE
		);
		spannable.setSpan(new LinkSpan(
						appContext,
						configuration.getPrivacyPolicyUrl(),
						this
				),
				startPolicyOfPrivacy,
				startPolicyOfPrivacy + policyOfPrivacy.length(),
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE
		);
		message.setText(spannable);
		// LinkMovementMethod is what lets the spans receive taps inside a TextView.
		message.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void fixMinimumWidth(View view) {
		// If the layout's minimum width is larger than the screen width in pixels, the minimum is
		// set to 0 so the dialog can shrink to fit the display.
		if(view.getMinimumWidth() > getResources().getDisplayMetrics().widthPixels) {
			view.setMinimumWidth(0);
		}
	}

	@Analytics
	private void onAccept(Boolean isContactAllowed) {
		final LocatorService locatorService = Locator.from(getContext()).locate(LocatorService.class);
		// The steps run in this order: notify the locator service, mark the agreement as shown,
		// store the configured agreement, save the newsletter choice, and dismiss. The analytics
		// event comes afterwards and is skipped if the fragment is no longer added.
		locatorService.onAgreementAccepted();
		final DataManager dm = CommonDataManager.from(getContext());
		dm.setLicenseAgreementShown(true);
		dm.setLicenseAgreement(ConfigProvider.from(getContext()).getConfiguration().getLicenseAgreement());
		dm.setNewslettersEnabled(newsletterCheckBox.isChecked());
		dismiss();

		final ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			//Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "Accept");
		AnalyticsContact contact = new AnalyticsContact();
		// The contact value is what AnalyticsContact.evaluate makes of the checkbox state, and the
		// event is also left out when contact.shouldSkip() returns true.
		params.put("contact", String.valueOf(contact.evaluate(isContactAllowed)));
		if (!(context instanceof DetachedAnalyticsContext) && !contact.shouldSkip()) {
			AnalyticsTracker.from(context).trackEvent("LicenseAgreement_Action", params);
		}
	}

	@Analytics
	private void onCancel() {
		// The agreement is marked as shown even on cancel, but no agreement text or newsletter
		// choice is stored.
		CommonDataManager.from(getContext()).setLicenseAgreementShown(true);
		getActivity().finishAffinity();

		final ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			//Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "Cancel");
		if (!(context instanceof DetachedAnalyticsContext)) {
			AnalyticsTracker.from(context).trackEvent("LicenseAgreement_Action", params);
		}
	}

	@Override
	public void onLinkClicked(@NonNull String url) {
		final Configuration configuration = ConfigProvider.from(getContext()).getConfiguration();
		// The privacy URL is compared first, so if both configured URLs were equal, a tap would be
		// reported as policy; any other URL is ignored.
		if (url.equals(configuration.getPrivacyPolicyUrl())) {
			onPolicyClicked();
		} else if (url.equals(configuration.getTermsOfUseUrl())) {
			onTermsClicked();
		}
	}

	@Analytics
	private void onTermsClicked() {
		final ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			//Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "terms");
		if (!(context instanceof DetachedAnalyticsContext)) {
			AnalyticsTracker.from(context).trackEvent("LicenseAgreement_Action", params);
		}
	}

	@Analytics
	private void onPolicyClicked() {
		final ContextWrapper context;
		if (isAdded()) {
			context = getActivity();
		} else {
			//Фрагмент может быть уже откреплён, поэтому используем заглушку и не посылаем события
			context = new DetachedAnalyticsContext();
		}
		Map<String, String> params = new LinkedHashMap<>();
		params.put("Action", "policy");
		if (!(context instanceof DetachedAnalyticsContext)) {
			AnalyticsTracker.from(context).trackEvent("LicenseAgreement_Action", params);
		}
	}
}
