/*
 * Holds one sender address that a mail filter matches, one row per address.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One condition of a mail filter: the sender whose mail it takes.
 */
@DatabaseTable(tableName = "filter_conditions")
public class FilterCondition {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Stores the owning filter's id in the filter column, which Filter's eager conditions
     * collection reads the rows back by.
     */
    @DatabaseField(foreign = true, columnName = "filter")
    private Filter filter;
    @DatabaseField
    private String email;

    FilterCondition() {
    }

    public FilterCondition(Filter filter, String email) {
        this.filter = filter;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
