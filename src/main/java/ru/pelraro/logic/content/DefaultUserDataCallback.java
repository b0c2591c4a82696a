package ru.pelraro.logic.content;

/**
 * A UserDataCallback for callers that need no word of the completion.
 */
public class DefaultUserDataCallback implements DataManager.UserDataCallback {
    @Override
    public void onCompleted() {
    }
}
