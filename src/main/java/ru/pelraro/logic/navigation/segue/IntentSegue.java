package ru.pelraro.logic.navigation.segue;

import android.content.Intent;

import ru.pelraro.logic.navigation.NavigationResult;

/**
 * A link opened by starting an activity with the intent.
 */
public class IntentSegue implements NavigationResult {
    private final Intent intent;

    public IntentSegue(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
