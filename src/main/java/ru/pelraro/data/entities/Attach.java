/*
 * Maps one row of mais_attachments to an attachment that the rest of the app reads through
 * AttachInformation. The server listing fills it through the public constructor, and ORMLite
 * rebuilds it through the package-private one. Only annotated fields reach the table, so mailId
 * exists only on an object built from the listing.
 */
package ru.pelraro.data.entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.logic.content.AttachInformation;

/**
 * An attachment of a message, unique per account.
 */
@DatabaseTable(tableName = "mais_attachments")
public class Attach implements AttachInformation {
    private static final long serialVersionUID = 2870452309917335342L;

    @DatabaseField(generatedId = true)
    private int id;

    /**
     * Together with account this forms the unique pair: one account cannot hold the same
     * attachment id twice, but two accounts can.
     */
    @DatabaseField(columnName = "_id", uniqueCombo = true)
    private String attachId;

    @DatabaseField(uniqueCombo = true)
    private String account;

    @DatabaseField()
    private String name;

    @DatabaseField(columnName = "show_name")
    private String showName;

    /**
     * Kept as text: the constructor writes the byte count with String.valueOf and
     * getFileSizeInBytes parses it back, so 2048 is stored as "2048" and read as 2048.
     */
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

    /**
     * The server id of the message it belongs to.
     */
    private String mailId;

    Attach() {
    }

    /**
     * The account's attachment as the server lists it.
     */
    public Attach(String attachId, String account, String mailId, String name, long size, String contentType) {
        this.attachId = attachId;
        this.account = account;
        this.mailId = mailId;
        this.name = name;
        this.size = String.valueOf(size);
        this.contentType = contentType;
    }

    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public long getFileSizeInBytes() {
        return Long.parseLong(size);
    }

    @Override
    public String getUri() {
        // The attachment's server id serves as its URI.
        return attachId;
    }

    public String getMailId() {
        return mailId;
    }

    /**
     * How a message carries an attachment; every one the server lists is an ATTACHMENT.
     */
    public enum Disposition {
        ATTACHMENT
    }
}
