package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A shown or clicked banner, kept until it is reported.
 */
@DatabaseTable(tableName = "advertising_statistic")
public class AdsStatistic {
    @DatabaseField(generatedId = true)
    private int id;
}
