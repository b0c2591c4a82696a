package ru.pelraro.ui;

/**
 * The activity that hosts the drawer's folder list.
 */
public interface ActivityCallbacks {
}
