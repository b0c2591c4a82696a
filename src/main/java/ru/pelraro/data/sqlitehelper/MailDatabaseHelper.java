/*
 * Opens mailbox.db at DATABASE_VERSION and builds or upgrades its schema. On a fresh install
 * onCreate makes one table per entity class, so the entities must describe the latest schema; no
 * migration runs then. On an older file onUpgrade hands the version range to Migrations, which
 * runs the steps in order. Any SQLException from either path is rethrown as an
 * IllegalStateException, since these overrides cannot throw a checked exception.
 */
package ru.pelraro.data.sqlitehelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingSettingsImpl;
import ru.pelraro.data.entities.AdvertisingUrl;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.FilterCondition;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailThread;
import ru.pelraro.data.entities.MailThreadRepresentation;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.data.migration.Migrations;
import ru.pelraro.logic.pushfilters.PushFilterItem;
import ru.pelraro.util.push.NewMailPush;

/**
 * The mail database: a fresh install gets the schema of the entities, an older database is brought
 * up by the migrations.
 */
public class MailDatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Matches the target of the last migration step (109 to 110); Migrations steps one version at
     * a time past versions that have no migration.
     */
    public static final int DATABASE_VERSION = 110;

    /**
     * Tables are created in this array's order, and only these classes get a table on a fresh
     * install.
     */
    private static final Class<?>[] ENTITIES = {
            MailboxProfile.class, MailBoxFolder.class, MailMessage.class, MailMessageContent.class,
            Attach.class, AttachLink.class, AttachCloud.class, Filter.class, FilterCondition.class,
            NewMailPush.class, BannersContent.class, AdvertisingBanner.class, AdsStatistic.class,
            AdvertisingSettingsImpl.class, AdvertisingUrl.class, MailThread.class,
            MailThreadRepresentation.class, AttachMoney.class, SendMessagePersistParamsImpl.class,
            PushFilterItem.class};

    /**
     * Kept for the migrations built in onUpgrade.
     */
    private final Context context;

    public MailDatabaseHelper(Context context) {
        super(context, "mailbox.db", null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> entity : ENTITIES) {
                // A failure stops the loop, so the tables before it stay created and the later
                // ones are never made.
                TableUtils.createTable(connectionSource, entity);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // For oldVersion 41 both 41-to-42 and 41-to-43 start there, and Migrations picks
            // 41-to-43 because it leads further, so 41-to-42 is skipped; the next step then starts
            // at 43.
            new Migrations(context).upgrade(database, oldVersion, newVersion);
        } catch (SQLException e) {
            // A failed step leaves the steps before it applied.
            throw new IllegalStateException(e);
        }
    }
}
