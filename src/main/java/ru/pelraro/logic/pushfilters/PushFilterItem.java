/*
 * Stores one account's push filter as an ORMLite row: account, server id, type, title and on/off
 * state. Only the state has a setter, and it is package-private, so only classes of this package
 * can change it.
 */
package ru.pelraro.logic.pushfilters;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One account's push filter as the server gives it, kept in the local table.
 */
@DatabaseTable(tableName = "push_filter_item")
public class PushFilterItem implements PushFilter {
    /**
     * Assigned by the database when the row is created; 0 on items from the public constructor
     * until then.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    private long id;
    @DatabaseField
    private String account;
    @DatabaseField
    private String serverId;
    @DatabaseField
    private Type type;
    @DatabaseField
    private String title;
    @DatabaseField
    private boolean state;

    /**
     * No-argument constructor for ORMLite, which fills the fields when it reads rows.
     */
    PushFilterItem() {
    }

    public PushFilterItem(String account, String serverId, Type type, String title, boolean state) {
        this.account = account;
        this.serverId = serverId;
        this.type = type;
        this.title = title;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public String getAccount() {
        return account;
    }

    public String getServerId() {
        return serverId;
    }

    public Type getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean getState() {
        return state;
    }

    void setState(boolean state) {
        this.state = state;
    }
}
