/*
 * Register return params named "MailRuRegister" that carry the AccountData for the interrupted
 * registration.
 */
package ru.pelraro.logic.navigation.restoreauth

import park.exchange.client.app.R
import ru.pelraro.registration.ui.AccountData

class MailRuRegisterParams(val account: AccountData, cancelable: Boolean) :
        RegisterReturnParams("MailRuRegister", R.string.register_interrupted_title, R.string.register_interrupted_text, cancelable)
