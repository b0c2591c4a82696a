package ru.pelraro.logic.navigation.restoreauth

import android.content.Intent

/**
 * Return params of an interrupted registration, which goes back to the registration screen.
 */
abstract class RegisterReturnParams(tag: String, titleRes: Int, textRes: Int, cancelable: Boolean) :
        ReturnParams(tag, titleRes, textRes, cancelable) {

    /**
     * Puts the tag and the cancelable flag into the intent of the registration screen; subclasses
     * add their own.
     */
    open fun appendRegisterParams(intent: Intent) {
        intent.putExtras(baseExtras())
    }
}
