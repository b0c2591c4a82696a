package ru.pelraro.logic.sync;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import java.io.IOException;

/**
 * Reads how a finished account manager flow ended and reports it at once: a result (with the
 * error message it may carry), a cancel by the user, or a failure.
 */
public abstract class AuthResultHandler {

    public AuthResultHandler(AccountManagerFuture<Bundle> future) {
        try {
            onResult(future.getResult().getString(AccountManager.KEY_ERROR_MESSAGE));
        } catch (OperationCanceledException e) {
            onCancelled();
        } catch (AuthenticatorException | IOException e) {
            onFailed();
        }
    }

    public abstract void onResult(String errorMessage);

    public abstract void onCancelled();

    public abstract void onFailed();
}
