package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One condition of a mail filter.
 */
@DatabaseTable(tableName = "filter_conditions")
public class FilterCondition {
    @DatabaseField(generatedId = true)
    private int id;
}
