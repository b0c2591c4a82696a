package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * What the advertising server sent for one kind of content.
 */
@DatabaseTable(tableName = "advertising_content")
public class BannersContent {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "content_type", defaultValue = "THREADS_ADS")
    private String contentType;
}
