/*
 * Tests how MailDatabaseHelper creates its schema and upgrades old ones. Some tests write an old
 * mailbox.db with a version number and let the helper open it, so the upgrade runs from that
 * version. Others call onUpgrade for a single step on an in-memory database holding just the
 * tables that step reads. Steps that touch accounts are checked against AccountManager, where
 * accounts are added before the upgrade runs. The last test upgrades a version 36 file by
 * launching the app from its splash screen, then checks both the inbox list and the migrated rows.
 */
package ru.pelraro.data.sqlitehelper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailserver.MailRoutes;
import park.exchange.client.app.R;
import ru.pelraro.ServerRule;
import ru.pelraro.data.dao.MailContentProvider;
import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingSettingsImpl;
import ru.pelraro.data.entities.AdvertisingUrl;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.FilterCondition;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.SendMessagePersistParamsImpl;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.pushfilters.PushFilterItem;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.ui.SlideStackActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailDatabaseHelperTest {
    /**
     * Gives the last test its server and signed-in account.
     */
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallCreatesTheSchema() throws Exception {
        // Writing an account through the DAO creates the database; a new helper then finds it at
        // DATABASE_VERSION with that account row and an empty mail_thread_representation table.
        MailContentProvider.getAccountDao(context).create(new MailboxProfile("a@b.ru"));
        SQLiteDatabase db = new MailDatabaseHelper(context).getReadableDatabase();
        assertEquals(MailDatabaseHelper.DATABASE_VERSION, db.getVersion());
        assertEquals("a@b.ru", single(db, "SELECT _id FROM accounts"));
        assertEquals("0", single(db, "SELECT count(*) FROM mail_thread_representation"));
    }

    @Test
    public void upgradeFrom109DeletesAccountsWithoutAt() {
        // Writes the file named mailbox.db directly, and the helper below then opens it at version
        // 109.
        SQLiteDatabase old = context.openOrCreateDatabase("mailbox.db", 0, null);
        old.execSQL("CREATE TABLE accounts (_id VARCHAR PRIMARY KEY, type VARCHAR)");
        old.execSQL("INSERT INTO accounts VALUES ('user', 'DEFAULT'), ('a@b.ru', 'DEFAULT')");
        old.setVersion(109);
        old.close();

        SQLiteDatabase db = new MailDatabaseHelper(context).getWritableDatabase();
        assertEquals(110, db.getVersion());
        // group_concat joins every remaining _id, so a leftover row would show up as an extra
        // comma-joined value.
        assertEquals("a@b.ru", single(db, "SELECT group_concat(_id) FROM accounts"));
    }

    @Test
    public void migration36To37CopiesOrderAndSessionToTheSystemAccount() {
        AccountManager am = AccountManager.get(context);
        Account account = new Account("a@b.ru", "park.exchange.client.app");
        am.addAccountExplicitly(account, null, null);
        // An in-memory database, so only the columns this step reads need to exist.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE accounts (_id VARCHAR, active_session VARCHAR, password VARCHAR, order_number INTEGER)");
        db.execSQL("INSERT INTO accounts VALUES ('a@b.ru', 'session', 'secret', 3), ('gone@b.ru', 's', 'p', 4)");

        // Runs only the step from 36 to 37, with null as the second argument.
        new MailDatabaseHelper(context).onUpgrade(db, null, 36, 37);

        // The order number becomes account user data as the string 3, and active_session becomes
        // the auth token of type ru.pelraro.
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

        // The asserts give the rules: a type that only the table has is copied to the account, a
        // type that only the manager has is copied to the table, and where neither has one both
        // get DEFAULT.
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
        // The step empties mail_message.
        assertEquals("0", single(db, "SELECT count(*) FROM mail_message"));
        // The query only succeeds if the step added a snippet column; the cursor is closed at
        // once.
        db.rawQuery("SELECT snippet FROM mail_message", null).close();
    }

    /**
     * The file as the migrations from 36 on find it: the tables that they alter or rebuild lack what
     * they add, the tables that they leave alone are as the entities have them now.
     */
    @Test
    public void databaseLeftAt36UpgradesAtTheStartAndTheInboxShowsItsMail() throws Exception {
        // Signs the account in, and its auth token is copied below into the old active_session
        // column.
        Account account = rule.signedIn("a@b.ru");
        // The server holds the message Kept in the inbox, and its server id becomes the _id of the
        // old message and content rows.
        MailRoutes.Message kept = MailRoutes.addMessage(rule.server, "a@b.ru", MailRoutes.INBOX, "x@y.ru", "Kept", "Text", 1);
        SQLiteDatabase old = context.openOrCreateDatabase("mailbox.db", 0, null);
        for (Class<?> entity : new Class<?>[]{AttachLink.class, AttachCloud.class, Filter.class, FilterCondition.class,
                AdsStatistic.class, AdvertisingSettingsImpl.class, AdvertisingUrl.class, AttachMoney.class,
                SendMessagePersistParamsImpl.class, PushFilterItem.class}) {
            // Builds each table from the entity's current mapping on the old file through an
            // ORMLite connection source.
            TableUtils.createTable(new AndroidConnectionSource(old), entity);
        }
        old.execSQL("CREATE TABLE accounts (_id VARCHAR PRIMARY KEY, type VARCHAR, active_session VARCHAR,"
                + " password VARCHAR, order_number INTEGER)");
        old.execSQL("CREATE TABLE folder (id INTEGER PRIMARY KEY AUTOINCREMENT, _id BIGINT, account VARCHAR,"
                + " name VARCHAR, parent BIGINT, messages_count INTEGER, unread_messages_count INTEGER)");
        old.execSQL("CREATE TABLE mail_message (id INTEGER PRIMARY KEY AUTOINCREMENT, _id VARCHAR, account VARCHAR,"
                + " mFolder BIGINT, `from` VARCHAR, subject VARCHAR, date BIGINT, is_unread SMALLINT)");
        // The columns here have no declared types, which SQLite accepts.
        old.execSQL("CREATE TABLE mail_message_content (_id PRIMARY KEY, id, to_list, copy, `to`, `from`, from_full,"
                + " subject_re, subject_fwd, subject, let_body_html, let_body_plain, reply_to, next_id, prev_id,"
                + " quote_string, resent_comment, resent_date, resent_from, resent_to, reply_all_cc, reply_all_to,"
                + " date_full, is_replied, is_forwarded, is_flagged, is_unreaded, hasHtml)");
        // The old attachments table links to content through mMessageContent_id and has no account
        // column, yet the asserts below select attachments by account after the upgrade.
        old.execSQL("CREATE TABLE mais_attachments (id INTEGER PRIMARY KEY AUTOINCREMENT, _id VARCHAR, name VARCHAR,"
                + " show_name VARCHAR, size VARCHAR, url_name VARCHAR, content_type VARCHAR, host VARCHAR,"
                + " show_thumbnail SMALLINT, mMessageContent_id INTEGER)");
        old.execSQL("CREATE TABLE notification (_id VARCHAR PRIMARY KEY, account VARCHAR)");
        old.execSQL("CREATE TABLE advertising_content (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("CREATE TABLE advertising_banners (id INTEGER PRIMARY KEY AUTOINCREMENT)");
        old.execSQL("INSERT INTO accounts VALUES ('a@b.ru', 'DEFAULT', ?, 'secret', 0)",
                new Object[]{AccountManager.get(context).peekAuthToken(account, "ru.pelraro")});
        old.execSQL("INSERT INTO folder (_id, account, name) VALUES (0, 'a@b.ru', 'Inbox')");
        // Local id 5 ties this message to the content row and attachment that follow.
        old.execSQL("INSERT INTO mail_message VALUES (5, ?, 'a@b.ru', 0, 'x@y.ru', 'Kept', 1, 1)", new Object[]{kept.id});
        old.execSQL("INSERT INTO mail_message_content (_id, id, `to`, `from`, let_body_plain) VALUES (?, 5, 'a@b.ru', 'x@y.ru', 'Text')", new Object[]{kept.id});
        old.execSQL("INSERT INTO mais_attachments (_id, name, mMessageContent_id) VALUES ('1', 'a.txt', 5)");
        // another account's attachment with the same server id
        AccountManager.get(context).addAccountExplicitly(new Account("c@d.ru", "park.exchange.client.app"), null, null);
        old.execSQL("INSERT INTO mail_message VALUES (6, 'm6', 'c@d.ru', 0, 'x@y.ru', 'Other', 1, 1)");
        old.execSQL("INSERT INTO mail_message_content (_id, id) VALUES ('m6', 6)");
        old.execSQL("INSERT INTO mais_attachments (_id, name, mMessageContent_id) VALUES ('1', 'c.txt', 6)");
        // With version 36 stored, the helper upgrades from 36 when the app first opens the file.
        old.setVersion(36);
        old.close();

        // Launching the app through its launcher intent opens the old file; the activity that the
        // splash screen starts next is then built to show the mail list.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        ListView mails = Robolectric.buildActivity(SlideStackActivity.class, shadowOf(splash).getNextStartedActivity())
                .setup().get().findViewById(R.id.mail_list);
        // The first list item is the message kept from the old file.
        assertEquals("Kept", ((HeaderInfo) mails.getAdapter().getItem(0)).getSubject());
        SQLiteDatabase db = new MailDatabaseHelper(context).getReadableDatabase();
        assertEquals(MailDatabaseHelper.DATABASE_VERSION, db.getVersion());
        // After the upgrade, content rows can be selected by account and keep their body,
        // recipient and sender.
        assertEquals("Text", single(db, "SELECT let_body_plain FROM mail_message_content WHERE account = 'a@b.ru'"));
        assertEquals("a@b.ru x@y.ru", single(db, "SELECT `to` || ' ' || `from` FROM mail_message_content WHERE account = 'a@b.ru'"));
        assertEquals("a.txt", single(db, "SELECT name FROM mais_attachments WHERE account = 'a@b.ru'"));
        assertEquals("c.txt", single(db, "SELECT name FROM mais_attachments WHERE account = 'c@d.ru'"));
    }

    /**
     * Returns the first column of the first row as a string; with no rows, getString throws.
     */
    private static String single(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
