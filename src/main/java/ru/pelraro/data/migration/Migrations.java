package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * The mail database's migrations, each with the version it starts from and the one it leads to.
 */
public class Migrations {
    private final int[][] versions = {
            {36, 37}, {38, 39}, {41, 42}, {41, 43}, {43, 44}, {55, 56}, {60, 61}, {63, 64}, {70, 71}, {109, 110}};
    private final Migration[] migrations;

    public Migrations(Context context) {
        migrations = new Migration[]{
                new Migration36To37(context),
                new AccountSyncMigration38To39(context),
                new SubscriptMigration41To42(context),
                new MailMessageMigration41To43(context),
                new MessageContentAccountMigration43To44(context),
                new AccountTypeMigration55To56(context),
                new PushSoundMigration(context),
                new AttachmentsMigration63To64(context),
                new ThreadsSchemaMigration(context),
                new DeleteInvalidAccountsMigration109To110(context)};
    }

    /**
     * Runs, in order, the migrations from oldVersion on; where two start at the same version, the
     * one that leads furthest without passing newVersion.
     */
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException {
        int version = oldVersion;
        while (version < newVersion) {
            int next = -1;
            for (int i = 0; i < versions.length; i++) {
                if (versions[i][0] == version && versions[i][1] <= newVersion
                        && (next < 0 || versions[i][1] > versions[next][1])) {
                    next = i;
                }
            }
            if (next < 0) {
                version++;
            } else {
                migrations[next].migrate(db);
                version = versions[next][1];
            }
        }
    }
}
