/*
 * Tests that each return-params class writes the shared extras (tag and cancelable flag) plus its
 * own into a Bundle or an Intent.
 */
package ru.pelraro.logic.navigation.restoreauth;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources.MailServiceResources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReturnParamsTest {

    @Test
    public void eachParamsWriteTheBaseExtrasAndTheirOwn() {
        Bundle login = new Bundle();
        // Wrapped in an empty anonymous subclass. The account type is written as its constant name
        // "DEFAULT", and the mail service as "mycom".
        new BaseLoginReturnParams("a@b.ru", MailServiceResources.MYCOM, Authenticator.Type.DEFAULT, true) {
        }.appendParamsToStartLoginActivity(login);
        assertEquals("Login", login.getString("return_params_tag"));
        assertTrue(login.getBoolean("return_params_cancelable"));
        assertEquals("a@b.ru", login.getString("add_account_login"));
        assertEquals("DEFAULT", login.getString("mailru_accountType"));
        assertEquals("mycom", login.getString("EMAIL_SERVICE_TYPE"));

        Bundle phone = new Bundle();
        // The phone number goes under REGISTER_NEW_MYCOM_ACCOUNT, and the service type comes out
        // as "mycom" even though none is passed.
        new PhoneAuthParams("+15550100", false).appendParamsToStartLoginActivity(phone);
        assertEquals("Phone", phone.getString("return_params_tag"));
        assertEquals("+15550100", phone.getString("REGISTER_NEW_MYCOM_ACCOUNT"));
        assertEquals("mycom", phone.getString("EMAIL_SERVICE_TYPE"));

        Intent register = new Intent();
        new MyComRegisterParams("a@my.com", "Ann", "Lee", "phone-token", false).appendRegisterParams(register);
        assertEquals("MyComRegister", register.getStringExtra("return_params_tag"));
        // The default of true means this passes only if false was actually written.
        assertFalse(register.getBooleanExtra("return_params_cancelable", true));
        assertEquals("phone-token", register.getStringExtra("phone_token"));
    }
}
