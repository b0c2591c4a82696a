package ru.pelraro.logic.navigation.restoreauth

import android.os.Bundle

/**
 * What is kept when a sign-in or registration is interrupted, to come back to it: a tag naming the
 * step, the title and text that tell the user, and whether the user may cancel the return.
 */
abstract class ReturnParams(val tag: String, val titleRes: Int, val textRes: Int, val cancelable: Boolean) {

    /**
     * Puts the tag and the cancelable flag into the extras of the login screen; subclasses add
     * their own.
     */
    open fun appendParamsToStartLoginActivity(bundle: Bundle) {
        bundle.putAll(baseExtras())
    }

    /**
     * The extras every return carries, to the login and to the registration screen alike.
     */
    protected fun baseExtras() = Bundle().apply {
        putString("return_params_tag", tag)
        putBoolean("return_params_cancelable", cancelable)
    }
}
