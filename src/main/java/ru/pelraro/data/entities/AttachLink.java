package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A link attachment of a message.
 */
@DatabaseTable(tableName = "attachments_link")
public class AttachLink {
    @DatabaseField(generatedId = true)
    private int id;
}
