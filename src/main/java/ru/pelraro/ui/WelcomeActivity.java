/*
 * Welcome screen for adding an account. onCreate sets the toolbar and may show the
 * registration-share fragment. It loads the picture background, wires the create-account button,
 * applies login suggestions from configuration and subscribes to configuration changes. The main
 * container shows a chain of FragmentFactory screens: storage permission, then contacts
 * permission, then AddAccountFragment, with each permission step skipped when it is not needed. On
 * a fresh start it may also show the license agreement and connect to the Google credentials API
 * to save the account's login and password. Back and Up either close the share fragment or finish
 * as canceled.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;

import park.exchange.client.app.R;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.LoginSuggestPresenter;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigurationObserver;
import ru.pelraro.config.DetachableConfigurationObserver;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.ui.auth.LoginSuggestSettingsImpl;
import ru.pelraro.ui.dialogs.LicenseAgreementDialog;
import ru.pelraro.ui.fragments.AvatarLoaderFragment;
import ru.pelraro.ui.fragments.ContactsPermissionFragment;
import ru.pelraro.ui.fragments.StoragePermissionFragment;
import ru.pelraro.ui.fragments.mailbox.AddAccountFragment;
import ru.pelraro.ui.fragments.mailbox.MailboxSyncManager;
import ru.pelraro.ui.fragments.mailbox.RegShareFragment;
import ru.pelraro.ui.fragments.settings.SettingsActivity;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "WelcomeActivity")
public class WelcomeActivity extends BaseMailActivity implements
		ResultCallback,
		LoginSuggestFragment.LoginSuggestResultListener,
		LoginSuggestFragment.LoginSuggestErrorListener,
		ConfigurationObserver, RegShareFragment.RegShareListener,
		AvatarLoaderFragment.AvatarCallback {
	private static final Log log = Log.getLog(WelcomeActivity.class);

	private static final String REG_SHARE_FRAGMENT_TAG = "reg_share_fragment";
	private static final String ORDERED_FRAGMENT_TAG = "ordered_fragment_tag";
	/**
	 * Intent extra naming the account whose credentials are saved; getAccountKey throws when it is
	 * missing.
	 */
	private static final String EXTRA_WELCOME_SCREEN_ACCOUNT = "welcome_screen_account_key";
	/**
	 * Saved-state key for whether the create-account button was visible.
	 */
	private static final String EXTRA_SHOW_ADD_ACCOUNT = "show_add_account";

	/**
	 * Created only by connectSmartLock and otherwise null, which onDestroy checks before
	 * disconnecting.
	 */
	private GoogleApiClient googleApiClient;
	/**
	 * Attached in onStart and detached in onStop, so configuration changes reach onConfigChanged
	 * through this wrapper.
	 */
	private DetachableConfigurationObserver configObserver = new DetachableConfigurationObserver();

	@Override
	@Analytics
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Decided from the intent on a fresh start and from saved state after recreation.
		if (shouldShowRegShare(savedInstanceState)) {
			showRegShareFragment();
		}

		PictureBackgroundLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();
		findViewById(R.id.welcome_create_account_container).setOnClickListener(new CreateAccountClickListener());
		showLoginSuggest(getLoginSuggestSettings());
		getConfigLocator().getObservableConfig().observe(MailboxCommandHost.mainThread(), configObserver);

		// Only on a fresh start. After recreation the fragment manager restores the current
		// screen, and the button visibility comes from saved state instead.
		if (savedInstanceState == null) {
			// While the share fragment is up, the ordered screen waits for onRegShareDone,
			// onRegShareCancelled or hideRegShareFragment.
			if (!isRegShareShown()) {
				showCurrentScreen();
			}
			if (!CommonDataManager.from(this).isLicenseAgreementShown()) {
				LicenseAgreementDialog.newInstance().show(getSupportFragmentManager(), "license_agreement");
			}
			boolean saveToSmartlockAfterLogin = SettingsActivity.shouldSaveToSmartlockAfterLogin(getApplicationContext());
			log.d("saveToSmartlockAfterLogin = " + saveToSmartlockAfterLogin);
			if (saveToSmartlockAfterLogin) {
				// connectSmartLock calls getAccountKey, so this path needs the account extra in
				// the intent.
				connectSmartLock();
			}
		} else {
			setCreateAccountVisible(savedInstanceState.getBoolean(EXTRA_SHOW_ADD_ACCOUNT));
		}

		MailboxSyncManager.from(getApplicationContext()).getStartupTask().start();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // The event has an empty parameter map and is tracked only when this activity is not a
        // DetachedAnalyticsContext.
        if (!((Object) WelcomeActivity.this instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(this).trackEvent("Welcome_View", params);
        }

    }

	/**
	 * Returns the account name from the launching intent. It throws IllegalArgumentException when
	 * the extra is absent.
	 */
	public String getAccountKey(){
		Intent intent = getActivity().getIntent();
		if (!intent.hasExtra(EXTRA_WELCOME_SCREEN_ACCOUNT)) {
			throw new IllegalArgumentException("account not found");
		} else {
			return intent.getStringExtra(EXTRA_WELCOME_SCREEN_ACCOUNT);
		}
	}


	private void connectSmartLock() {
		// The callbacks get the application context and a weak reference to this activity. The
		// credential is saved from onConnected.
		googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(new SmartLockConnectionCallbacks(getApplicationContext(), this, getAccountKey()))
                .addOnConnectionFailedListener(new SmartLockConnectionFailedListener())
                .addApi(Auth.CREDENTIALS_API)
                .build();
		googleApiClient.connect();
	}

	private void setCreateAccountVisible(boolean isVisible) {
		View createAccount = findViewById(R.id.welcome_create_account_container);
		if (createAccount != null) {
			createAccount.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onResult(Result result) {
		// Receives the outcome of the save started in saveCredential, which is cast to Status.
		handleCredentialStatus((Status) result);
	}

	public void handleCredentialStatus(Status status) {
		if (status.isSuccess()) {
			log.d("Credentials saved");
		} else {
			// A resolvable failure opens the system resolution screen. Its outcome comes back
			// through handleActivityResult as SAVE_SMART_LOCK_ACCOUNT.
			if (status.hasResolution()) {
				try {
					status.startResolutionForResult(WelcomeActivity.this, RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
				} catch (IntentSender.SendIntentException e) {
					log.d("SendIntentException, Save failed");
				}
			} else {
				log.d("Save failed , result = " + status.getStatusMessage() + ", status code = " + status.getStatusCode());
			}
		}
	}

	private String getLoginSuggestFragmentTag() {
		return getString(R.string.welcome_login_suggestions_fragment_tag);
	}

	@Override
	protected void onStart() {
		super.onStart();
		configObserver.onAttach(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		configObserver.onDetach();
	}

	@Override
	protected void onDestroy() {
		if (googleApiClient != null) {
			// Releases the credentials connection made in connectSmartLock.
			googleApiClient.disconnect();
		}
		super.onDestroy();
	}

	private ConfigProvider getConfigLocator() {
		return Locator.from(this).locate(ConfigProvider.class);
	}

	private boolean shouldShowRegShare(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			return getIntent().hasExtra("show_reg_share") &&
					getIntent().getBooleanExtra("show_reg_share", false);
		} else {
			return savedInstanceState.getBoolean("show_reg_share");
		}
	}

	private void showRegShareFragment() {
		RegShareFragment regShareFragment = new RegShareFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager has restored the fragment already.
		if (!isRegShareShown()) {
			fragmentManager.beginTransaction()
					.add(R.id.reg_share_fragment, regShareFragment, REG_SHARE_FRAGMENT_TAG)
					.commitAllowingStateLoss();
		}

		// Runs the add immediately so isRegShareShown, which looks the fragment up by tag, is true
		// right after this call.
		fragmentManager.executePendingTransactions();

		getSupportActionBar().setTitle(R.string.reg_share_title);
	}

	/**
	 * Every ordered screen uses the same tag, so resolveCurrentFactory can find whichever one is
	 * shown.
	 */
	private void replaceFragment(Fragment fragment) {
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_container, fragment, ORDERED_FRAGMENT_TAG)
				.commitAllowingStateLoss();
	}

	@Override
	public void onRegShareDone() {
		showCurrentScreen();
	}

	@Override
	public void onRegShareDismissed() {
	}

	@Override
	public void onRegShareCancelled() {
		showCurrentScreen();
	}

	/**
	 * Applies the chosen factory's button visibility and title, then swaps its fragment into the
	 * container.
	 */
	private void showCurrentScreen() {
		final FragmentFactory factory = resolveCurrentFactory();
		setCreateAccountVisible(factory.isAddAccountShown());
		getSupportActionBar().setTitle(factory.getScreenTitleRes());
		replaceFragment(factory.createFragment(getContext()));
	}

	/**
	 * With no ordered fragment yet, the chain starts from the beginning. Otherwise
	 * FragmentFactory.from derives the factory from the fragment on screen.
	 */
	private FragmentFactory resolveCurrentFactory() {
		final Fragment fragment = getSupportFragmentManager().findFragmentByTag(ORDERED_FRAGMENT_TAG);
		if (null == fragment) {
			return resolveFirstFactory();
		} else {
			return FragmentFactory.from(fragment);
		}
	}

	/**
	 * The chain starts at storage permission; when that screen is not needed, the factory is asked
	 * for the next one via resolveNextFragmentFactory.
	 */
	private FragmentFactory resolveFirstFactory() {
		FragmentFactory extStorageFactory = new ExtStoragePermissionFragmentFactory();
		if(extStorageFactory.shouldBeShown(getContext())) {
			return extStorageFactory;
		} else {
			return extStorageFactory.resolveNextFragmentFactory(getContext());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (isRegShareShown()) {
				hideRegShareFragment();
			} else {
				finishCanceled();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Portrait is requested again on every resume.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onBackPressed() {
		if (isRegShareShown()) {
			hideRegShareFragment();
		} else {
			finishCanceled();
			// finishCanceled has already set RESULT_CANCELED and called finish, and then the
			// default back handling runs.
			super.onBackPressed();
		}
	}

	@Override
	protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		super.handleActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CREATE_ACCOUNT: {
			// Both RESULT_OK and RESULT_CANCELED from registration end this activity with
			// RESULT_OK; other result codes leave it open.
			if (resultCode == RESULT_CANCELED || resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
		case SAVE_SMART_LOCK_ACCOUNT:
			if (resultCode == RESULT_OK) {
				log.d("Credentials saved");
			} else {
				log.d("Canceled by user");
			}
			break;
		}
	}

	private void finishCanceled() {
		// When the account manager started this flow, its authenticator response is told the user
		// canceled.
		AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (response != null) {
			response.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
		}
		setResult(RESULT_CANCELED);
		finish();
	}

	void saveCredential(Credential credential) {
		// Uses googleApiClient, which only connectSmartLock creates. The save result comes back to
		// onResult.
		Auth.CredentialsApi.save(googleApiClient, credential).setResultCallback(this);
	}

	@Override
	public void setDefaultAvatar(ImageView imageView, int width) {
		imageView.setImageResource(R.drawable.avatar_conversation);
	}

	@Override
	public void loadAvatar(ImageView imageView, String login, int sizeInPx) {
		// sizeInPx is not used; the avatar for the login is loaded straight into the view.
		Locator.from(this).locate(ImageLoaderRepository.class).getAvatar(login).loadAvatar(imageView, null, this);
	}

	protected void showLoginSuggest(final LoginSuggestFragment.LoginSuggestSettings settings) {
		final FragmentManager fragmentManager = getSupportFragmentManager();
		final String loginSuggestFragmentTag = getLoginSuggestFragmentTag();
		Fragment loginSuggestFragment = fragmentManager.findFragmentByTag(loginSuggestFragmentTag);
		// The fragment found by tag is null when none is registered under it. The presenter
		// applies the settings to it either way.
		new LoginSuggestPresenter(loginSuggestFragment, settings).apply();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by shouldShowRegShare and onCreate after recreation.
		outState.putBoolean("show_reg_share", isRegShareShown());
		outState.putBoolean(EXTRA_SHOW_ADD_ACCOUNT, isCreateAccountShown());
	}

	private boolean isCreateAccountShown() {
		View root = findViewById(R.id.welcome_create_account_container);
		// isShown is false when the view or any ancestor is not visible.
		return root != null && root.isShown();
	}

	private boolean isRegShareShown() {
		return getSupportFragmentManager().findFragmentByTag(REG_SHARE_FRAGMENT_TAG) != null;
	}

	@Override
	public void hideRegShareFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(REG_SHARE_FRAGMENT_TAG);
		fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
		// The removal runs immediately so the ordered screen is shown with the share fragment
		// already gone.
		fragmentManager.executePendingTransactions();
		showCurrentScreen();
	}

	@Override
	@NonNull
	public LoginSuggestFragment.LoginSuggestSettings getLoginSuggestSettings() {
		// Built from the current configuration on each call, so onConfigChanged picks up new
		// values.
		return new LoginSuggestSettingsImpl(getConfigLocator().getConfiguration());
	}

	private class CreateAccountClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			onCreateAccountClicked();
		}
	}

	protected void onCreateAccountClicked() {
		startActivityForResult(createRegistrationIntent(), RequestCode.CREATE_ACCOUNT);
	}

	private Intent createRegistrationIntent() {
		// The action is limited to this app's package, and FLAG_ACTIVITY_CLEAR_TASK is added. The
		// result returns as CREATE_ACCOUNT in handleActivityResult.
		return new Intent().setAction("ru.pelraro.auth.REGISTRATION")
				.setPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	@Override
	public void onConfigChanged(Configuration newConfiguration) {
		showLoginSuggest(getLoginSuggestSettings());
	}

	@Override
	public String getAppId() {
		return "park.exchange.client.app";
	}

	@Override
	public String getScreenName() {
		return "Welcome";
	}

	private static class SmartLockConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener{

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			log.d("smartlock onConnectionFailed");
		}

	}

	private static class SmartLockConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks{
		private final Context context;
		private final WeakReference<WelcomeActivity> activityRef;
		private final String accountName;

		private SmartLockConnectionCallbacks(Context context, WelcomeActivity welcomeActivity, String accountName) {
			this.context = context;
			this.activityRef = new WeakReference<>(welcomeActivity);
			this.accountName = accountName;
		}

		@Override
		public void onConnected(Bundle bundle) {
			log.d("smartlock onConnected");
			WelcomeActivity activity = activityRef.get();
			// The credential is saved only while the activity still exists and is active, and only
			// when PIN protection is off.
			if (activity != null && activity.isActivityActive() && !ProtectionSettingsActivity.isPinEnabled(activity)) {
				activity.saveCredential(buildCredential());
			}
		}

		@NonNull
		private Credential buildCredential() {
			Account account = new Account(accountName, "park.exchange.client.app");
			// The password is read from the account manager for the account with this name and
			// type.
			String password = Authenticator.getAccountManagerWrapper(context).getPassword(account);
			return new Credential.Builder(accountName).setPassword(password).build();
		}

		@Override
		public void onConnectionSuspended(int cause) {
			log.d("smartlock onConnectionSuspended");
		}

	}

	private static class ContactsPermissionFragmentFactory extends BasePermissionFragmentFactory{
		private static final long serialVersionUID = -8764699142074401631L;

		@Override
		protected Fragment createFragment() {
			return new ContactsPermissionFragment();
		}

		@NonNull
		@Override
		FragmentFactory getNextFragmentFactory() {
			return new WelcomeFragmentFactory();
		}

		@Override
		public boolean shouldBeShown(Context context) {
			// Shown only on API 23 and above while contacts access is not granted. When skipped,
			// the skip is reported.
			boolean shouldBeShown = !Permission.READ_CONTACTS.isGranted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			if(!shouldBeShown){
				reportResolution(context);
			}
			return shouldBeShown;
		}

		@Analytics
		private void reportResolution(Context context) {
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			// Tracked only when the screen is skipped, with Resolution set to NotShown.
			params.put("Resolution", "NotShown");
			if (!(context instanceof DetachedAnalyticsContext)) {
				AnalyticsTracker.from(context).trackEvent("ContactAccess_View_Resolution_State", params);
			}
		}
	}

	private static class ExtStoragePermissionFragmentFactory extends BasePermissionFragmentFactory{
		private static final long serialVersionUID = -9024537525740366550L;

		@Override
		protected Fragment createFragment() {
			return new StoragePermissionFragment();
		}

		@NonNull
		@Override
		public FragmentFactory getNextFragmentFactory() {
			// Storage permission is followed by contacts permission, which is followed by the
			// welcome screen.
			return new ContactsPermissionFragmentFactory();
		}

		@Override
		public boolean shouldBeShown(Context context) {
			// Same rule as the contacts step, applied to external storage write access.
			boolean shouldBeShown = !Permission.WRITE_EXTERNAL_STORAGE.isGranted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
			if(!shouldBeShown){
				reportResolution(context);
			}
			return shouldBeShown;
		}

		@Analytics
		private void reportResolution(Context context) {
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			params.put("Resolution", "NotShown");
			if (!(context instanceof DetachedAnalyticsContext)) {
				AnalyticsTracker.from(context).trackEvent("StorageAccess_View_Resolution_State", params);
			}
		}

	}

	private static class WelcomeFragmentFactory extends FragmentFactory{
		private static final long serialVersionUID = 2223199725752255927L;

		@Override
		protected Fragment createFragment() {
			return new AddAccountFragment();
		}

		@NonNull
		@Override
		FragmentFactory getNextFragmentFactory() {
			// StubFactory follows the welcome screen.
			return new StubFactory();
		}

		@Override
		public int getScreenTitleRes() {
			return R.string.add_your_email;
		}

		@Override
		public boolean isAddAccountShown() {
			return true;
		}

		@Override
		public boolean shouldBeShown(Context context) {
			// The welcome screen is always shown when reached, so the chain stops here.
			return true;
		}
	}

	/**
	 * Permission screens share one title and hide the create-account button.
	 */
	private static abstract class BasePermissionFragmentFactory extends FragmentFactory{
		private static final long serialVersionUID = 8423427341748860698L;

		@Override
		public int getScreenTitleRes() {
			return R.string.permission_activity_title;
		}

		@Override
		public boolean isAddAccountShown() {
			return false;
		}
	}

}
