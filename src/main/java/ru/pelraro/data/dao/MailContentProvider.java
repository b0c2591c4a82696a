/*
 * A content provider for the mail database whose initHelper returns a MailDatabaseHelper for the
 * OrmContentProvider base. getType maps URIs under AUTHORITY to MIME types, built from the
 * prefixes in UriMapper. Static accessors return ORMLite DAOs for each stored entity type by
 * looking up the database helper for this authority through getDataBaseHelper. Every accessor goes
 * through getDao, which returns null when the DAO cannot be created.
 */
package ru.pelraro.data.dao;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingSettingsImpl;
import ru.pelraro.data.entities.AdvertisingUrl;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.FilterCondition;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailThread;
import ru.pelraro.data.entities.MailThreadRepresentation;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.sqlitehelper.MailDatabaseHelper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(logTag = "MailContentProvider", logLevel = Level.I)
public class MailContentProvider extends OrmContentProvider {
    private static final Log LOG = Log.getLog(MailContentProvider.class);

    /**
     * Authority under which every URI pattern here and in UriMapper is registered; getDao also
     * uses it to find the database helper.
     */
    public static final String AUTHORITY = "park.exchange.client.app.content";

    /**
     * Match codes returned by sUriMatcher; they only need to be distinct within this matcher.
     */
    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int FOLDERS = 1;
    private static final int MAIL_ID = 4;

    private static final int MAIL_BODY_ID = 5;

    private static final int MAIL_ATTACHES = 6;

    private static final int MAIL_ATTACHE_ID = 7;

    private static final int COLLECTORS = 8;

    /**
     * The constructor argument is the code for the root URI; 0 is not one of the codes above, so
     * the root falls to the default branch of getType.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(0);

    static {
        // "*" matches any single path segment and "#" only a numeric one, so the last folder
        // segment must be numeric while mail identifiers may be any text. A longer path reaches a
        // deeper node, so ".../mail/x/body" matches MAIL_BODY_ID rather than MAIL_ID.
        sUriMatcher.addURI(AUTHORITY, "/*/folder", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "/*/folder/#", MAILS);
        sUriMatcher.addURI(AUTHORITY, "/*/mail", MAILS_ALL);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*", MAIL_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/body", MAIL_BODY_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(AUTHORITY, "/*/mail/*/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(AUTHORITY, "/*/collector", COLLECTORS);
    }

    /**
     * Only logs, then returns the base class result, which tells the platform whether the provider
     * loaded.
     */
    @Override
    public boolean onCreate() {
        LOG.d("onCreate()");
        return super.onCreate();
    }

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        return new MailDatabaseHelper(getContext());
    }

    /**
     * Unregistered URIs and codes without a case here (MAIL_ATTACHES, MAIL_ATTACHE_ID, COLLECTORS)
     * throw IllegalArgumentException. Example: path "a/folder/12" gives the mail_message directory
     * type, while "a/folder" gives the folder directory type.
     */
    @Override
    public String getType(Uri uri) {
        LOG.d("getType()" + uri);

        switch (sUriMatcher.match(uri)) {
            case FOLDERS:
                return UriMapper.CONTENT_TYPE + "folder";
            case MAILS_ALL:
            case MAILS:
                return UriMapper.CONTENT_TYPE + "mail_message";
            case MAIL_ID:
                return UriMapper.CONTENT_ITEM_TYPE + "mail_message";
            case MAIL_BODY_ID:
                return UriMapper.CONTENT_ITEM_TYPE + "mail_message_content";
            default:
                LOG.d("getType() fail");
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    /**
     * Fetches the DAO for dataClass from the helper registered for AUTHORITY; on SQLException the
     * trace is printed and null returned, so every typed accessor below can return null. The ID
     * type parameter is not checked against the entity, so each accessor's declared key type has
     * to match how that entity is mapped.
     */
    public static <T, ID> Dao<T, ID> getDao(Context context, final Class<T> dataClass) {
        try {
            return getDataBaseHelper(context, AUTHORITY).getDao(dataClass);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Typed shortcuts over getDao; the second type argument is the entity's ID type, Integer for
     * most and String for Attach, MailboxProfile and NewMailPush.
     */
    public static Dao<MailBoxFolder, Integer> getFoldersDao(Context context) {
        return getDao(context, MailBoxFolder.class);
    }

    public static Dao<MailMessage, Integer> getMailsDao(Context context) {
        return getDao(context, MailMessage.class);
    }

    public static Dao<MailMessageContent, Integer> getMailsContentDao(Context context) {
        return getDao(context, MailMessageContent.class);
    }

    public static Dao<Attach, String> getAttachDao(Context context) {
        return getDao(context, Attach.class);
    }


    public static Dao<AttachLink, Integer> getAttachLinkDao(Context context) {
        return getDao(context, AttachLink.class);
    }


    public static Dao<AttachCloud, Integer> getCloudAttachmentsDao(Context context) {
        return getDao(context, AttachCloud.class);
    }

    public static Dao<MailboxProfile, String> getAccountDao(Context context) {
        return getDao(context, MailboxProfile.class);
    }

    public static Dao<Filter, Integer> getFilterDao(Context context) {
        return getDao(context, Filter.class);
    }

    public static Dao<FilterCondition, Integer> getFilterConditionsDao(Context context) {
        return getDao(context, FilterCondition.class);
    }


    public static Dao<NewMailPush, String> getNotificationsDao(Context context) {
        return getDao(context, NewMailPush.class);
    }

    public static Dao<BannersContent, Integer> getAdvertisingContentDao(Context context) {
        return getDao(context, BannersContent.class);
    }

    public static Dao<AdvertisingBanner, Integer> getAdvertisingBannerDao(Context context) {
        return getDao(context, AdvertisingBanner.class);
    }

    public static Dao<AdsStatistic, Integer> getAdvertisingBannerStatisticDao(Context context) {
        return getDao(context, AdsStatistic.class);
    }

    public static Dao<AdvertisingSettingsImpl, Integer> getAdvertisingSettingsDao(Context context) {
        return getDao(context, AdvertisingSettingsImpl.class);
    }

    public static Dao<AdvertisingUrl, Integer> getAdvertisingUrlDao(Context context) {
        return getDao(context, AdvertisingUrl.class);
    }
    public static Dao<MailThreadRepresentation, Integer> getThreadRepresentationDao(Context context) {
        return getDao(context, MailThreadRepresentation.class);
    }

    public static Dao<MailThread, Integer> getThreadDao(Context context) {
        return getDao(context, MailThread.class);
    }

}
