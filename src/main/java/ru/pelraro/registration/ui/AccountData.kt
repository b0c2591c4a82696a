package ru.pelraro.registration.ui

import java.io.Serializable

/**
 * The data a new account is registered with; the registration screens fill it in.
 */
class AccountData : Serializable {
    var firstName: String? = null
    var lastName: String? = null
    var email: String? = null
    var password: String? = null
    var phone: String? = null

    /**
     * The device's attestation the registration request carries, when the configuration asks for it.
     */
    var jwsVerification: String? = null

    companion object {
        private const val serialVersionUID = 4086143917710361837L
    }
}
