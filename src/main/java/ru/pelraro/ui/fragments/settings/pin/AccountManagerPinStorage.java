/*
 * Stores the PIN, a second timeout PIN, the encryption strategy and a fingerprint flag as user
 * data on every account of one type, through the account manager wrapper. Writes go to each
 * account. Reads take the first account's value and copy it onto the others, so the accounts come
 * back into agreement on every read. The PIN and the timeout PIN pass through the encryptor, whose
 * strategy is read from stored data in the constructor and written back after each successful PIN
 * save. One reentrant lock guards the public operations, and the private read and write helpers
 * take it again on the same thread.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "AccountManagerPinStorage", logLevel = Level.D)
public class AccountManagerPinStorage {

    private static final Log LOG = Log.getLog(AccountManagerPinStorage.class);

    private final PinEncryptor encryptor;

    private final AccountManagerWrapper authenticator;

    private final Context context;

    /**
     * Must stay reentrant, because clearPin, savePin and the timeout methods hold it while calling
     * writeAccountData or readAccountData, which lock again.
     */
    private Lock lock = new ReentrantLock();

    public AccountManagerPinStorage(Context context) {
        this.context = context;
        authenticator = Authenticator.getAccountManagerWrapper(this.context);
        // The stored strategy is read before the encryptor is built, so a PIN saved earlier is
        // decrypted with the strategy it was encrypted with. With no accounts, or nothing stored,
        // parseStrategy receives null.
        encryptor = new PinEncryptor(context, "mail.ru.alias", PinEncryptor.parseStrategy(readEncryptStrategy()));
    }

    public CheckPinStatus checkPin(PinCode pin) {
        lock.lock();
        try {
            return verifyPin(pin);
        } finally {
            lock.unlock();
        }
    }

    @NonNull
    private CheckPinStatus verifyPin(PinCode pin) {
        PinCode storedPin;
        try {
            storedPin = loadPin();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return CheckPinStatus.ERROR;
        }
        return pin.equals(storedPin) ? CheckPinStatus.VALID : CheckPinStatus.INVALID;
    }

    public boolean savePin(PinCode pin) {
        lock.lock();
        try {
            String encodedPin = encryptor.encrypt(pin.getPin());
            LOG.d("savePin , encrypted = " + encodedPin);
            // An empty encryption result stops before any write, so the old PIN and strategy stay
            // as they were and false is returned.
            if (TextUtils.isEmpty(encodedPin)) return false;
            storePin(encodedPin);
            // The strategy is written together with the PIN, so the next constructor decrypts with
            // the strategy this PIN was encrypted with.
            storeEncryptStrategy(encryptor.getStrategy().toString());
            return true;
        } finally {
            lock.unlock();
        }
    }

    private PinCode loadPin() {
        String encodedPin = readPin();
        LOG.d("loadPin, encrypted = " + encodedPin);
        // An unset value and an empty decryption result both give null.
        if (TextUtils.isEmpty(encodedPin)) return null;

        encodedPin = encryptor.decrypt(encodedPin);
        LOG.d("loadPin, pin decrypted");
        if (TextUtils.isEmpty(encodedPin)) return null;

        return new PinCode(encodedPin);
    }

    private List<Account> getAccounts() {
        // The list may be empty. Then reads return null and writes change nothing.
        Account[] accounts = authenticator.getAccountsByType("park.exchange.client.app");
        LOG.d("getAccounts = " + Arrays.toString(accounts));
        return Arrays.asList(accounts);
    }

    private void storePin(String pin) {
        writeAccountData(pin, "mail_pin_code");
    }

    private void storeEncryptStrategy(String strategy) {
        writeAccountData(strategy, "encrypt_strategy");
    }

    private void writeAccountData(String data, String key) {
        lock.lock();
        try {
            // Every account gets the same value. A null value passed here clears the key on each
            // account.
            for (Account account : getAccounts()) {
                authenticator.setUserData(account , key, data);
            }
        } finally {
            lock.unlock();
        }
    }

    private String readPin() {
        return readAccountData("mail_pin_code");
    }

    private String readEncryptStrategy() {
        return readAccountData("encrypt_strategy");
    }

    private String readAccountData(String key) {
        lock.lock();
        try {
            List<Account> accounts = getAccounts();
            String firstAccountData = null;
            // the first account's value is copied to the other accounts
            for (int i = 0; i < accounts.size(); i++) {
                // Example: with accounts A, B and C, A's value is returned, and B and C are
                // overwritten to match it, and are cleared when A has no value.
                if (i == 0) {
                    firstAccountData = authenticator.getUserData(accounts.get(i), key);
                    LOG.d("loadStringData, key = " + key + ", firstAccountData = " + firstAccountData);
                } else {
                    syncAccountValue(accounts.get(i), firstAccountData, key);
                }
            }
            return firstAccountData;
        } finally {
            lock.unlock();
        }
    }


    private void syncAccountValue(Account account, String value, String key) {
        String accountValue = authenticator.getUserData(account, key);
        // Writes only when the values differ. Two nulls, or two equal strings, skip the write.
        if (value == null && accountValue != null || value != null && !value.equals(accountValue)) {
            authenticator.setUserData(account, key, value);
        }
    }

    /**
     * Copies the four PIN-related keys as stored, so the PIN stays encrypted. Each key is written
     * only where it differs. This method does not take the lock.
     */
    public void copyPinData(Account from, Account to) {
        String pinCodeData = authenticator.getUserData(from, "mail_pin_code");
        String timeOutData = authenticator.getUserData(from, "timeout_pin_code");
        String encryptStrategy = authenticator.getUserData(from, "encrypt_strategy");
        String fingerprintData = authenticator.getUserData(from, "enable_fingerprint_key");

        syncAccountValue(to, pinCodeData, "mail_pin_code");
        syncAccountValue(to, timeOutData, "timeout_pin_code");
        syncAccountValue(to, encryptStrategy, "encrypt_strategy");
        syncAccountValue(to, fingerprintData, "enable_fingerprint_key");
    }

    public boolean hasPin() {
        // Checks the raw stored value without decrypting it, so an empty string still counts as
        // having a PIN.
        return readPin() != null;
    }

    public boolean isFingerprintEnabled() {
        // Only the exact string "true" enables it. An unset key or any other text gives false.
        return String.valueOf(true).equals(readAccountData("enable_fingerprint_key"));
    }

    public void setFingerprintEnabled(boolean enabled) {
        writeAccountData(String.valueOf(enabled), "enable_fingerprint_key");
    }

    public void clearPin() {
        lock.lock();
        try {
            // All four keys are cleared under one lock hold. The fingerprint flag is written as
            // "false" rather than removed.
            storePin(null);
            writeTimeoutPin(null);
            storeEncryptStrategy(null);
            setFingerprintEnabled(false);
        } finally {
            lock.unlock();
        }
    }

    public String getTimeoutPin() {
        lock.lock();
        try {
            String encodedPin = readTimeoutPin();
            // An unset or empty value gives null. Otherwise the decrypted text is returned.
            if (TextUtils.isEmpty(encodedPin)) return null;
            return encryptor.decrypt(encodedPin);
        } finally {
            lock.unlock();
        }
    }

    public void setTimeoutPin(String pin) {
        lock.lock();
        try {
            String encrypted = encryptor.encrypt(pin);
            // An empty encryption result keeps the previous timeout PIN. Unlike savePin, this does
            // not write the strategy.
            if (!TextUtils.isEmpty(encrypted)) {
                writeTimeoutPin(encrypted);
            }
        } finally {
            lock.unlock();
        }
    }

    private void writeTimeoutPin(String encrypted) {
        writeAccountData(encrypted, "timeout_pin_code");
    }

    private String readTimeoutPin() {
        return readAccountData("timeout_pin_code");
    }
}
