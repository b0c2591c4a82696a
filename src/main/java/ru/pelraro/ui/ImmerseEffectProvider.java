package ru.pelraro.ui;

import ru.pelraro.utils.immerse.ImmerseEffect;

/**
 * A part of a screen with its own full-screen effect.
 */
public interface ImmerseEffectProvider {
    ImmerseEffect getImmerseEffect();
}
