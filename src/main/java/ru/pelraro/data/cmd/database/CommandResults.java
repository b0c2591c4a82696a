package ru.pelraro.data.cmd.database;

import java.util.Collections;
import java.util.List;

/**
 * What the database commands yield.
 */
public class CommandResults {
    private CommandResults() {
    }

    /**
     * The rows a command read (none for a write) and a count: the rows that matched or changed.
     */
    public static class ListResult<T, ID> {
        private final List<T> items;
        private final int count;

        public ListResult(List<T> items, int count) {
            this.items = items;
            this.count = count;
        }

        public ListResult(T item, int count) {
            this(Collections.singletonList(item), count);
        }

        public ListResult(int count) {
            this(Collections.<T>emptyList(), count);
        }

        public List<T> getItems() {
            return items;
        }

        public int getCount() {
            return count;
        }
    }
}
