package ru.pelraro.registration.ui

/**
 * The data a new account is registered with; the registration screens fill it in.
 */
class AccountData
