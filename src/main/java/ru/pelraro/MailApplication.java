package ru.pelraro;

import android.app.Application;
import android.content.Context;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.navigation.ClickerTokenProvider;
import ru.pelraro.logic.navigation.ClickerTokenService;
import ru.pelraro.utils.Locator;

/**
 * The application object: creates the app's singletons once, at start-up.
 */
public class MailApplication extends Application {
    private AccountManagerWrapper accountManagerWrapper;
    private CommonDataManager dataManager;
    private Locator locator;

    public static MailApplication from(Context context) {
        return (MailApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        accountManagerWrapper = new AccountManagerWrapper(this);
        dataManager = new CommonDataManager(this);
        locator = new Locator();
        locator.register(ConfigProvider.class, new ConfigProvider());
        locator.register(ClickerTokenService.class, new ClickerTokenProvider(this));
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public AccountManagerWrapper getAccountManagerWrapper() {
        return accountManagerWrapper;
    }

    public Locator getLocator() {
        return locator;
    }
}
