package ru.pelraro.data.sqlitehelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.MailboxProfile;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallCreatesTheSchema() throws Exception {
        MailContentProvider.getAccountDao(context).create(new MailboxProfile("a@b.ru"));
        SQLiteDatabase db = new MailDatabaseHelper(context).getReadableDatabase();
        assertEquals(MailDatabaseHelper.DATABASE_VERSION, db.getVersion());
        assertEquals("a@b.ru", single(db, "SELECT _id FROM accounts"));
        assertEquals("0", single(db, "SELECT count(*) FROM mail_thread_representation"));
    }

    @Test
    public void upgradeFrom109DeletesAccountsWithoutAt() {
        SQLiteDatabase old = context.openOrCreateDatabase("mailbox.db", 0, null);
        old.execSQL("CREATE TABLE accounts (_id VARCHAR PRIMARY KEY, type VARCHAR)");
        old.execSQL("INSERT INTO accounts VALUES ('user', 'DEFAULT'), ('a@b.ru', 'DEFAULT')");
        old.setVersion(109);
        old.close();

        SQLiteDatabase db = new MailDatabaseHelper(context).getWritableDatabase();
        assertEquals(110, db.getVersion());
        assertEquals("a@b.ru", single(db, "SELECT group_concat(_id) FROM accounts"));
    }

    @Test
    public void migration36To37CopiesOrderAndSessionToTheSystemAccount() {
        AccountManager am = AccountManager.get(context);
        Account account = new Account("a@b.ru", "park.exchange.client.app");
        am.addAccountExplicitly(account, null, null);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE accounts (_id VARCHAR, active_session VARCHAR, password VARCHAR, order_number INTEGER)");
        db.execSQL("INSERT INTO accounts VALUES ('a@b.ru', 'session', 'secret', 3), ('gone@b.ru', 's', 'p', 4)");

        new MailDatabaseHelper(context).onUpgrade(db, null, 36, 37);

        assertEquals("3", am.getUserData(account, "order_number"));
        assertEquals("session", am.peekAuthToken(account, "ru.pelraro"));
    }

    @Test
    public void migration55To56ReconcilesAccountTypes() {
        AccountManager am = AccountManager.get(context);
        Account fromTable = new Account("table@b.ru", "park.exchange.client.app");
        Account fromManager = new Account("manager@b.ru", "park.exchange.client.app");
        Account neither = new Account("none@b.ru", "park.exchange.client.app");
        am.addAccountExplicitly(fromTable, null, null);
        am.addAccountExplicitly(fromManager, null, null);
        am.setUserData(fromManager, "type", "SMS");
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE accounts (_id VARCHAR, type VARCHAR)");
        ContentValues values = new ContentValues();
        values.put("_id", "table@b.ru");
        values.put("type", "OAUTH");
        db.insert("accounts", null, values);
        db.execSQL("INSERT INTO accounts (_id) VALUES ('manager@b.ru'), ('none@b.ru')");

        new MailDatabaseHelper(context).onUpgrade(db, null, 55, 56);

        assertEquals("OAUTH", am.getUserData(fromTable, "type"));
        assertEquals("SMS", single(db, "SELECT type FROM accounts WHERE _id = 'manager@b.ru'"));
        assertEquals("DEFAULT", single(db, "SELECT type FROM accounts WHERE _id = 'none@b.ru'"));
        assertEquals("DEFAULT", am.getUserData(neither, "type"));
    }

    @Test
    public void upgradeTo42AddsSnippetsAndDropsCachedMail() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE mail_message (id INTEGER, _id VARCHAR, account VARCHAR, mFolder INTEGER)");
        db.execSQL("INSERT INTO mail_message VALUES (1, 'm1', 'a@b.ru', 0)");
        new MailDatabaseHelper(context).onUpgrade(db, null, 41, 42);
        assertEquals("0", single(db, "SELECT count(*) FROM mail_message"));
        db.rawQuery("SELECT snippet FROM mail_message", null).close();
    }

    private static String single(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
