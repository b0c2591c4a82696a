package ru.pelraro.logic.navigation.restoreauth

import android.content.Intent
import android.os.Bundle
import java.io.Serializable

/**
 * What is kept when a sign-in or registration is interrupted, to come back to it: a tag naming the
 * step, the title and text that tell the user, and whether the user may cancel the return.
 */
abstract class ReturnParams(val tag: String, val titleRes: Int, val textRes: Int, val cancelable: Boolean) : Serializable {

    /**
     * Puts the tag and the cancelable flag into the extras of the login screen; subclasses add
     * their own.
     */
    open fun appendParamsToStartLoginActivity(bundle: Bundle) {
        bundle.putAll(baseExtras())
    }

    /**
     * The extras every return carries, to the login and to the registration screen alike; the
     * params themselves go along, for the screen to fill its fields from.
     */
    protected fun baseExtras() = Bundle().apply {
        putString("return_params_tag", tag)
        putBoolean("return_params_cancelable", cancelable)
        putSerializable(EXTRA_PARAMS, this@ReturnParams)
    }

    companion object {
        private const val serialVersionUID = -1493350637465902297L
        private const val EXTRA_PARAMS = "return_params"

        /**
         * The params a screen was started with to come back to an interrupted step, or null.
         */
        @JvmStatic
        fun fromIntent(intent: Intent): ReturnParams? = intent.getSerializableExtra(EXTRA_PARAMS) as? ReturnParams
    }
}
