package ru.pelraro.data.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * One step of the mail database's upgrade.
 */
public interface Migration {
    void migrate(SQLiteDatabase db) throws SQLException;
}
