package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tracking URL of a banner.
 */
@DatabaseTable(tableName = "advertising_urls")
public class AdvertisingUrl {
    @DatabaseField(generatedId = true)
    private int id;
}
