package ru.pelraro.data.entities;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail filter of an account.
 */
@DatabaseTable(tableName = "filters_table")
public class Filter {
    /**
     * The root of the account-scoped URIs that UriMapper builds and matches ("account/*").
     */
    public static final Uri CONTENT_URI = MailBoxFolder.CONTENT_URI;

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String account;
}
