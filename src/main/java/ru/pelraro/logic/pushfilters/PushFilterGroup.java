package ru.pelraro.logic.pushfilters;

import java.util.List;

/**
 * The filters of one type across the accounts, seen as one: all on, some on or all off.
 */
public class PushFilterGroup {
    private final List<PushFilterItem> filters;

    PushFilterGroup(List<PushFilterItem> filters) {
        this.filters = filters;
    }

    /**
     * OFF also when the group has no filters.
     */
    public State getState() {
        int on = 0;
        for (PushFilterItem filter : filters) {
            if (filter.getState()) {
                on++;
            }
        }
        return on == 0 ? State.OFF : on == filters.size() ? State.ON : State.PARTIAL;
    }

    public enum State {
        ON, PARTIAL, OFF
    }
}
