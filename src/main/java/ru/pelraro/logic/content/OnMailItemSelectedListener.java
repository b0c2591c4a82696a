package ru.pelraro.logic.content;

/**
 * Hears that the checked messages of a mail list changed.
 */
public interface OnMailItemSelectedListener {
    void onMailItemSelectionChanged(int selectedItems, int totalItems, SelectionChangedReason selectionReason, boolean isActionModeOn);

    /**
     * What changed the selection.
     */
    enum SelectionChangedReason {
    }
}
