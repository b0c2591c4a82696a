package ru.pelraro.ui;

import ru.pelraro.ui.fragments.tutorial.delegate.TutorialViewDelegate;

/**
 * A screen with a tutorial.
 */
public interface TutorialHost {
    TutorialController getTutorialController();

    TutorialViewDelegate getTutorialViewDelegate();
}
