/*
 * Maps each money transfer of a mail to one attachment-list entry, in the collection's iteration
 * order; the class keeps no state.
 */
package ru.pelraro.logic.money;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.logic.content.MoneyTransactionEntry;

/**
 * Turns a mail's money transfers into the entries its attachment list shows.
 */
public final class AttachMoneyConverter {
    private AttachMoneyConverter() {
    }

    public static List<MoneyTransactionEntry> toViewModels(Collection<AttachMoney> money) {
        // A new list on every call; an empty collection gives an empty list, and a null one throws
        // on iteration.
        List<MoneyTransactionEntry> entries = new ArrayList<>();
        for (AttachMoney attachMoney : money) {
            entries.add(new MoneyTransactionEntry(attachMoney));
        }
        return entries;
    }
}
