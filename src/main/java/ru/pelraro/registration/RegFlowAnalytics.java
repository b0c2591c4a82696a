package ru.pelraro.registration;

/**
 * The way a new account was registered, as analytics names it.
 */
public enum RegFlowAnalytics {
    PHONE
}
