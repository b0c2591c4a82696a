/*
 * Login return params named "Phone" that pass the phone number under the new-account key. They
 * always set the email service type to MYCOM.
 */
package ru.pelraro.logic.navigation.restoreauth

import android.os.Bundle
import park.exchange.client.app.R
import ru.pelraro.auth.EmailServiceResources

class PhoneAuthParams(private val phone: String, cancelable: Boolean) : ReturnParams("Phone", R.string.auth_interrupted_title, R.string.auth_interrupted_text, cancelable) {
    override fun appendParamsToStartLoginActivity(bundle: Bundle) {
        super.appendParamsToStartLoginActivity(bundle)
        bundle.putString("REGISTER_NEW_MYCOM_ACCOUNT", phone)
        bundle.putString("EMAIL_SERVICE_TYPE", EmailServiceResources.MailServiceResources.MYCOM.service)
    }
}
