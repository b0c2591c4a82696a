package ru.pelraro.ui;

import android.app.Activity;

import ru.pelraro.ui.fragments.tutorial.delegate.TutorialViewDelegate;

/**
 * The tutorial of an activity. The app has no tutorial steps, so it shows nothing.
 */
public class ActivityTutorialDelegate implements TutorialController, TutorialViewDelegate {
    public ActivityTutorialDelegate(Activity activity) {
    }
}
