package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The advertising settings that the server sent.
 */
@DatabaseTable(tableName = "advertising_settings")
public class AdvertisingSettingsImpl {
    @DatabaseField(generatedId = true)
    private int id;
}
