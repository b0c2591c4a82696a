/*
 * Builds the app's services in onCreate and hands them out in two ways: through getters, and
 * through a Locator that other code queries by class. Code anywhere reaches them through
 * from(context). The configuration load runs on an executor from ArbiterProvider and reports back
 * through the executor MailboxCommandHost.mainThread() gives. onCreate does not wait for it, so
 * until onDone runs, ConfigProvider serves the empty configuration it starts with.
 */
package ru.pelraro;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import ru.pelraro.arbiter.ArbiterProvider;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.config.ConfigHolder;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.ConfigurationLoader;
import ru.pelraro.data.cache.BackgroundImageCache;
import ru.pelraro.imageloader.AvatarLoaderKey;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.imageloader.ImageLoaderRepositoryImpl;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.DefaultDataManagerImpl;
import ru.pelraro.logic.navigation.ClickerTokenProvider;
import ru.pelraro.logic.navigation.ClickerTokenService;
import ru.pelraro.logic.navigation.NavigationViewModel;
import ru.pelraro.logic.promo.AccountDataProvider;
import ru.pelraro.mailbox.cmd.MailboxCommandHost;
import ru.pelraro.mailbox.cmd.ObservableCommand;
import ru.pelraro.ui.fragments.mailbox.FilePickerFactory;
import ru.pelraro.ui.fragments.mailbox.MailboxSyncManager;
import ru.pelraro.util.LocatorService;
import ru.pelraro.util.pin.PinValidationService;
import ru.pelraro.utils.Locator;

/**
 * The application object: creates the app's singletons once, at start-up, and starts loading the
 * configuration.
 */
public class MailApplication extends Application {
    /**
     * Each field is set once in onCreate and read through its getter; each is null if read before
     * onCreate runs.
     */
    private AccountManagerWrapper accountManagerWrapper;
    private CommonDataManager dataManager;
    private Locator locator;
    private BackgroundImageCache backgroundImageCache;

    /**
     * The cast holds only when the application context is this class; any other application class
     * throws ClassCastException here.
     */
    public static MailApplication from(Context context) {
        return (MailApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        accountManagerWrapper = new AccountManagerWrapper(this);
        dataManager = new DefaultDataManagerImpl(this);
        backgroundImageCache = new BackgroundImageCache(this);
        locator = new Locator();
        // Kept in a final local so that the load callback below sets the configuration on the same
        // instance the Locator hands out.
        final ConfigProvider configProvider = new ConfigProvider();
        locator.register(ConfigProvider.class, configProvider);
        // Each class literal is the key that later locate calls must use; each service is built
        // with this application as its context.
        locator.register(ClickerTokenService.class, new ClickerTokenProvider(this));
        locator.register(AvatarLoaderKey.class, new AvatarLoaderKey(this));
        locator.register(ImageLoaderRepository.class, new ImageLoaderRepositoryImpl(this));
        locator.register(FilePickerFactory.class, new FilePickerFactory());
        locator.register(AccountDataProvider.class, new AccountDataProvider(this));
        locator.register(NavigationViewModel.class, new NavigationViewModel(this));
        locator.register(LocatorService.class, new LocatorService(this));
        locator.register(MailboxSyncManager.class, new MailboxSyncManager(this));
        PinValidationService pinValidationService = new PinValidationService();
        // As lifecycle callbacks it hears every activity's lifecycle events from now on.
        // Registering it in the Locator too makes that same instance reachable.
        registerActivityLifecycleCallbacks(pinValidationService);
        locator.register(PinValidationService.class, pinValidationService);
        // The load is started after every service is registered, so the ConfigProvider it fills is
        // already locatable by the time the result arrives.
        new ConfigurationLoader(this, Collections.emptyList(), "default")
                .execute(ArbiterProvider.getArbiter(this))
                .observe(MailboxCommandHost.mainThread(), new ObservableCommand.ResultCallback<Object>() {
                    @Override
                    public void onDone(Object holder) {
                        // Null when no source gave a configuration: the empty one stays.
                        if (holder != null) {
                            // onDone is typed Object, so the result is cast back to ConfigHolder.
                            // setConfiguration wraps it in a new Configuration and notifies the
                            // observers of getObservableConfig.
                            configProvider.setConfiguration((ConfigHolder) holder);
                        }
                    }

                    // On cancellation or error nothing is reported, and the empty configuration
                    // stays in place.
                    @Override
                    public void onCancelled() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
    }

    public CommonDataManager getDataManager() {
        return dataManager;
    }

    public AccountManagerWrapper getAccountManagerWrapper() {
        return accountManagerWrapper;
    }

    public Locator getLocator() {
        return locator;
    }

    public BackgroundImageCache getBackgroundImageCache() {
        return backgroundImageCache;
    }
}
