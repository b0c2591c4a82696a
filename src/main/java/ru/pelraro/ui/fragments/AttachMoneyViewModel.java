package ru.pelraro.ui.fragments;

/**
 * A money transfer as the attachment list shows it.
 */
public interface AttachMoneyViewModel {
    /**
     * The transfer can't go with the mail: it was called off or never got a transaction.
     */
    boolean isInvalid();
}
