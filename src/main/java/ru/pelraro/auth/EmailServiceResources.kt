package ru.pelraro.auth

/**
 * The mail services an account can belong to.
 */
class EmailServiceResources {

    /**
     * A mail service; service is the name the login screen gets it by.
     */
    enum class MailServiceResources(val service: String) {
        MYCOM("mycom")
    }
}
