/*
 * Tests PIN storage kept in account user data. A saved PIN is written under "mail_pin_code", not
 * as the plain digits, with the same value on every signed-in account, and a new storage over the
 * same context still checks it. The second test edits the stored value directly: altered bytes
 * make the right PIN INVALID, text that cannot be decoded makes it ERROR, and clearPin also turns
 * fingerprint unlock off.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.accounts.Account;
import android.content.Context;
import android.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.ServerRule;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.logic.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerPinStorageTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to read and write user data directly, past the storage, to inspect and alter the stored
     * PIN.
     */
    private final AccountManagerWrapper accounts = Authenticator.getAccountManagerWrapper(context);

    @Test
    public void aSavedPinIsKeptEncryptedOnEveryAccountAndStillChecksAfterARestart() {
        Account first = rule.signedIn("a@b.ru");
        Account second = rule.signedIn("c@d.ru");
        AccountManagerPinStorage storage = CommonDataManager.from(context).getPinStorage();
        // No PIN exists before the first save.
        assertFalse(storage.hasPin());

        assertTrue(storage.savePin(new PinCode("1234")));
        assertTrue(storage.hasPin());
        String stored = accounts.getUserData(first, "mail_pin_code");
        assertNotEquals("1234", stored);
        // Both accounts hold the very same stored value.
        assertEquals(stored, accounts.getUserData(second, "mail_pin_code"));

        // A new instance carries no state from the first, like the app after a restart.
        AccountManagerPinStorage restarted = new AccountManagerPinStorage(context);
        assertEquals(CheckPinStatus.VALID, restarted.checkPin(new PinCode("1234")));
        assertEquals(CheckPinStatus.INVALID, restarted.checkPin(new PinCode("4321")));
    }

    @Test
    public void aDamagedPinIsAnErrorATamperedOneInvalidAndClearingForgetsIt() {
        Account account = rule.signedIn("a@b.ru");
        AccountManagerPinStorage storage = CommonDataManager.from(context).getPinStorage();
        storage.savePin(new PinCode("1234"));
        storage.setFingerprintEnabled(true);
        // The stored value is Base64 without line breaks; decoding it gives the raw sealed bytes.
        byte[] sealed = Base64.decode(accounts.getUserData(account, "mail_pin_code"), Base64.NO_WRAP);

        // Flipping the lowest bit of the last byte keeps the value decodable but its content no
        // longer matches, so the right PIN reads INVALID rather than ERROR.
        sealed[sealed.length - 1] ^= 1;
        accounts.setUserData(account, "mail_pin_code", Base64.encodeToString(sealed, Base64.NO_WRAP));
        assertEquals(CheckPinStatus.INVALID, storage.checkPin(new PinCode("1234")));
        // A value that cannot be decoded at all yields ERROR instead.
        accounts.setUserData(account, "mail_pin_code", "not base64!");
        assertEquals(CheckPinStatus.ERROR, storage.checkPin(new PinCode("1234")));

        storage.clearPin();
        assertFalse(storage.hasPin());
        // Fingerprint was turned on before, so this shows clearing turns it off too.
        assertFalse(storage.isFingerprintEnabled());
    }
}
