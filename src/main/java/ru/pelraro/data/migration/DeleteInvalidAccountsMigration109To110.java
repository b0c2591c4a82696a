/*
 * Deletes rows from the accounts table whose _id has no '@' character and logs how many were
 * removed. This happens only when the account type string equals
 * Authenticator.ValidAccountTypes.MAIL_RU's value; otherwise migrate does nothing.
 */
package ru.pelraro.data.migration;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "From109To110", logLevel = Level.D)
public class DeleteInvalidAccountsMigration109To110 extends BaseMigration implements Migration{

    private static final Log log = Log.getLog(DeleteInvalidAccountsMigration109To110.class);

    protected DeleteInvalidAccountsMigration109To110(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        if ("park.exchange.client.app".equals(Authenticator.ValidAccountTypes.MAIL_RU.getValue())) {
            // LIKE '%@%' matches any _id containing '@', so "abc" is deleted and "a@b" is kept.
            int deleted = db.delete(
                    "accounts",
                    "`_id` not LIKE '%@%'",
                    null
            );
            log.d("Invalid accounts deleted: " + deleted);
        }
    }
}
