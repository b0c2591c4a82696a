package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An attachment that went to the cloud as a link.
 */
@DatabaseTable(tableName = "attachments_cloud")
public class AttachCloud {
    @DatabaseField(generatedId = true)
    private int id;
}
