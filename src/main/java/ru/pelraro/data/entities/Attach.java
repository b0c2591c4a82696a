package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An attachment of a message, unique per account.
 */
@DatabaseTable(tableName = "mais_attachments")
public class Attach {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private String attachId;

    @DatabaseField(uniqueCombo = true)
    private String account;

    @DatabaseField()
    private String name;

    @DatabaseField(columnName = "show_name")
    private String showName;

    @DatabaseField()
    private String size;

    @DatabaseField(columnName = "url_name")
    private String urlName;

    @DatabaseField(columnName = "content_type")
    private String contentType;

    @DatabaseField()
    private String host;

    @DatabaseField(columnName = "show_thumbnail")
    private boolean showThumbnail;

    @DatabaseField(columnName = "mMessageContent_id")
    private int mMessageContent;

    @DatabaseField(columnName = "original_body_len")
    private long originalBodyLen;
}
