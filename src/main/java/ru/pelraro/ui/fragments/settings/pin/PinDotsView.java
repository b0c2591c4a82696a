/*
 * Keeps a count of entered digits and marks the first that many dots activated, the rest not;
 * fillNext and removeDot step the count, held between zero and the number of dots.
 */
package ru.pelraro.ui.fragments.settings.pin;

import android.view.View;

/**
 * The dots above the keypad: as many are filled (activated) as digits are entered.
 */
public class PinDotsView {

    private final View[] dots;
    private int filled;

    public PinDotsView(View root, int[] dotIds) {
        dots = new View[dotIds.length];
        for (int i = 0; i < dotIds.length; i++) {
            dots[i] = root.findViewById(dotIds[i]);
        }
    }

    public void fillNext() {
        setFilledCount(Math.min(filled + 1, dots.length));
    }

    public void removeDot() {
        setFilledCount(Math.max(filled - 1, 0));
    }

    /**
     * The count is taken as given, so a value above the number of dots fills them all.
     */
    public void setFilledCount(int count) {
        filled = count;
        for (int i = 0; i < dots.length; i++) {
            dots[i].setActivated(i < count);
        }
    }
}
