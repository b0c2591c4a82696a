/*
 * Return params for an interrupted login, named "Login", with the auth-interrupted title and text.
 * When the login activity starts, they add the login, the account type and the email service type
 * to the base bundle.
 */
package ru.pelraro.logic.navigation.restoreauth

import android.os.Bundle
import park.exchange.client.app.R
import ru.pelraro.auth.Authenticator
import ru.pelraro.auth.EmailServiceResources

abstract class BaseLoginReturnParams(private val login: String,
                                     private val emailResources: EmailServiceResources.MailServiceResources,
                                     private val accountType: Authenticator.Type,
                                     cancelable: Boolean) : ReturnParams("Login", R.string.auth_interrupted_title, R.string.auth_interrupted_text, cancelable) {
    override fun appendParamsToStartLoginActivity(bundle: Bundle) {
        // Because the base runs first, any key it writes that is also written here is overwritten
        // by the value below.
        super.appendParamsToStartLoginActivity(bundle)
        putAccountParams(bundle, emailResources)
    }

    private fun putAccountParams(bundle: Bundle, resources: EmailServiceResources.MailServiceResources) {
        bundle.putString("add_account_login", login)
        // The account type is stored as its toString form.
        bundle.putString("mailru_accountType", accountType.toString())
        bundle.putString("EMAIL_SERVICE_TYPE", resources.service)
    }

}
