package ru.pelraro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessHandler;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AccessibilityExceptionProcessor;
import ru.pelraro.logic.content.AuthAccessProcessor;
import ru.pelraro.logic.content.FolderAccessProcessor;
import ru.pelraro.logic.content.CallHandler;
import ru.pelraro.logic.content.FolderHost;
import ru.pelraro.logic.content.FolderResolveProcessor;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.ui.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.SecureWindowHelper;

/**
 * Base of the app's screens. Access events run on it: their problems go to the processors its
 * AccessFragment keeps, and it hosts those processors.
 */
public class BaseMailActivity extends AppCompatActivity implements FolderHost, AuthAccessProcessor.AuthAccessHost,
        AccessibilityExceptionProcessor.AccessibilityHost, FolderResolveProcessor.FolderResolveHost {
    private static final String ACCESS_FRAGMENT_TAG = "access_fragment";
    /**
     * The login of the account a launch intent is for.
     */
    public static final String EXTRA_ACCOUNT = "account";

    private final List<AuthAccessProcessor.AccountResolvedListener> listeners = new ArrayList<>();
    private AccessFragment accessFragment;
    private boolean active;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SecureWindowHelper.setSecure(this, !ProtectionSettingsActivity.isScreenshotsAllowed(this));
        accessFragment = (AccessFragment) getSupportFragmentManager().findFragmentByTag(ACCESS_FRAGMENT_TAG);
        if (accessFragment == null) {
            accessFragment = new AccessFragment();
            getSupportFragmentManager().beginTransaction().add(accessFragment, ACCESS_FRAGMENT_TAG).commitNow();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        validatePinIfNeeded();
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    /**
     * True while the screen is in front, between resume and pause.
     */
    public boolean isActivityActive() {
        return active;
    }

    /**
     * The screen turns with the device.
     */
    public void applyScreenOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Asks for the PIN when the app is locked (at each start of the screen); the PIN screen itself
     * leaves it out.
     */
    protected void validatePinIfNeeded() {
        if (Locator.from(this).locate(PinValidationService.class).isPinExpired(this)) {
            startActivityForResult(new Intent(this, PinValidateActivity.class), RequestCode.VALIDATE_PIN);
        }
    }

    public void startActivityForResult(Intent intent, RequestCode requestCode) {
        startActivityForResult(intent, requestCode.id());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 7629) {
            // "Forgot PIN" on a PIN screen: every account signs out and the app starts over.
            CommonDataManager.from(this).signOutAll();
            SplashScreenActivity.start(this, null);
        } else if (requestCode == RequestCode.VALIDATE_PIN.id() && resultCode != RESULT_OK) {
            // The app stays shut while the PIN was not entered.
            finish();
        } else {
            handleActivityResult(RequestCode.from(requestCode), resultCode, data);
        }
    }

    /**
     * The result of a screen this one started with a RequestCode.
     */
    protected void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * Does what the intent the screen was launched with asks, once its account may be used.
     */
    protected void handleLaunchIntent() throws AccessibilityException {
    }

    public AccessFragment getAccessFragment() {
        return accessFragment;
    }

    public void performAccessEvent(AccessCallBack event) {
        new AccessHandler(this, event).perform();
    }

    @Override
    public BaseMailActivity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public AccountManagerWrapper getAuthenticator() {
        return Authenticator.getAccountManagerWrapper(this);
    }

    @Override
    public Collection<AuthAccessProcessor.AccountResolvedListener> getListeners() {
        return listeners;
    }

    @Override
    public AuthAccessProcessor getAuthAccessProcessor() {
        return accessFragment.getAuthAccessProcessor();
    }

    @Override
    public AccessibilityExceptionProcessor getAccessibilityExceptionProcessor() {
        return accessFragment.getAccessibilityExceptionProcessor();
    }

    @Override
    public FolderResolveProcessor getFolderResolveProcessor() {
        return accessFragment.getFolderResolveProcessor();
    }

    public FolderAccessProcessor getFolderAccessProcessor() {
        return accessFragment.getFolderAccessProcessor();
    }

    /**
     * The user gave up opening the protected folder.
     */
    public void onFolderLoginCancelled(MailBoxFolder folder) {
    }

    /**
     * Makes the account the launch intent names (EXTRA_ACCOUNT) the active one, checks that the
     * active account may be used, then has the activity handle its launch intent.
     */
    public static class ChangeAccountAccessEvent extends FragmentAccessEvent<AccessFragment, CallHandler> {
        private static final long serialVersionUID = 3705927141387362541L;

        public ChangeAccountAccessEvent(AccessFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessHandler handler) throws AccessibilityException {
            BaseMailActivity activity = (BaseMailActivity) getOwnerOrThrow().getActivity();
            CommonDataManager dataManager = getDataManagerOrThrow();
            String login = activity.getIntent().getStringExtra(EXTRA_ACCOUNT);
            MailboxProfile profile = login == null ? null : dataManager.getMailboxProfile(login);
            if (profile != null) {
                dataManager.setActiveProfile(profile);
            }
            handler.checkAuthorization(dataManager.getContentDataManager());
            activity.handleLaunchIntent();
            onEventComplete();
        }

        @Override
        protected CallHandler getCallHandler(AccessFragment owner) {
            return new CallHandler();
        }
    }
}
