/*
 * Register return params named "MyComRegister" with the name and email fields, which add the
 * optional auth token to the register intent.
 */
package ru.pelraro.logic.navigation.restoreauth

import android.content.Intent
import park.exchange.client.app.R

class MyComRegisterParams(val email: String,
                          val firstName: String,
                          val lastName: String,
                          val authToken: String?,
                          cancelable: Boolean) : RegisterReturnParams("MyComRegister", R.string.register_interrupted_title, R.string.register_interrupted_text, cancelable) {

    override fun appendRegisterParams(intent: Intent) {
        super.appendRegisterParams(intent)
        // The token is nullable, so a null token is still put as a null extra.
        intent.putExtra("phone_token", authToken)
    }
}
