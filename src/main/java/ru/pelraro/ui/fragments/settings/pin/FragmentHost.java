package ru.pelraro.ui.fragments.settings.pin;

/**
 * The screen that shows the PIN fragments one after another.
 */
public interface FragmentHost {
    void showFragment(PinFragmentBase fragment);
}
