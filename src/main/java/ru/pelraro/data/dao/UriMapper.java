/*
 * Holds the MIME-type prefixes shared with MailContentProvider, a URI matcher for account-scoped
 * and global paths under the provider's authority, and builders for folder and filter URIs.
 * getContentType matches a URI once and returns a directory or item type, usually by appending a
 * table suffix to CONTENT_TYPE or CONTENT_ITEM_TYPE. The builders extend the CONTENT_URI constants
 * declared by MailBoxFolder and Filter.
 */
package ru.pelraro.data.dao;

import android.content.UriMatcher;
import android.net.Uri;

import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailBoxFolder;

public class UriMapper {
    /**
     * Directory and item MIME prefixes ending in a dot, so a table name can be appended directly,
     * as getType in MailContentProvider also does.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.park.exchange.client.app.content.";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.park.exchange.client.app.content.";
    
    /**
     * Unmatched paths return NO_MATCH, which reaches the default branch of getContentType.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int ACCOUNTS = 8;
    private static final int ACCOUNT_ID = 9;

    private static final int MAILS_ALL = 2;
    private static final int MAILS = 3;
    private static final int FOLDERS = 1;
    private static final int MAIL_ID = 4;

    private static final int MAIL_BODY_ID = 5;

    private static final int MAIL_ATTACHES = 6;

    private static final int MAIL_ATTACHE_ID = 7;

    private static final int SESSIONS = 10;
    private static final int SESSION_ID = 11;

    private static final int FILTERS = 14;

    private static final int THREAD_REPRESENTATION = 15;
    private static final int THREAD_REPRESENTATION_ID = 16;
    
    private static final int CONTACTS_ALL = 19;
    private static final int PUSH_FILTERS = 20;
    private static final int PUSH_FILTER_ID = 21;
    private static final int PUSH_GROUP_FILTERS = 22;
    private static final int PUSH_GROUP_FILTER_ID = 23;
    private static final int MONEY_ATTACHES = 24;
    private static final int META_THREADS = 25;

    static {
        // Paths here have no leading slash, unlike those in MailContentProvider, and MAIL_ID uses
        // "#", so only numeric mail IDs match this matcher.
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account", ACCOUNTS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*", ACCOUNT_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/session", SESSIONS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/session/*", SESSION_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/folder", FOLDERS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/folder/#", MAILS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/mail", MAILS_ALL);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/mail/#", MAIL_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/mail/#/body", MAIL_BODY_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/mail/#/attachments", MAIL_ATTACHES);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/mail/#/attachment/#", MAIL_ATTACHE_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/filters/", FILTERS);

        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/thread_representation", THREAD_REPRESENTATION);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/thread_representation/*", THREAD_REPRESENTATION_ID);

        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/contacts", CONTACTS_ALL);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/contacts/", CONTACTS_ALL);
        
        // These paths are not under an account, so they match directly below the authority.
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "push_filter_item", PUSH_FILTERS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "push_filter_item/#", PUSH_FILTER_ID);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "push_filter_group", PUSH_GROUP_FILTERS);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "push_filter_group/#", PUSH_GROUP_FILTER_ID);
        
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "mails_money_attachments", MONEY_ATTACHES);
        sUriMatcher.addURI(MailContentProvider.AUTHORITY, "account/*/meta_threads", META_THREADS);
    }

    /**
     * Resolves a URI to its MIME type. SESSIONS and SESSION_ID are registered but have no case, so
     * they throw like unmatched URIs, with the matched code in the message (10 or 11, or -1 when
     * nothing matched).
     */
    String getContentType(Uri uri) {
        int match = sUriMatcher.match(uri);
        switch (match) {
            case FOLDERS:
                return CONTENT_TYPE + "folder";
            case MAILS_ALL:
            case MAILS:
                return CONTENT_TYPE + "mail_message";
            case MAIL_ID:
                return CONTENT_ITEM_TYPE + "mail_message";
            // The attachment codes return the bare prefixes with no table suffix.
            case MAIL_ATTACHE_ID:
                return CONTENT_ITEM_TYPE;
            case MAIL_BODY_ID:
                return CONTENT_ITEM_TYPE + "mail_message_content";
            case MAIL_ATTACHES:
                return CONTENT_TYPE;
            case FILTERS:
                return CONTENT_TYPE + "filters_table";
            case ACCOUNTS:
                return CONTENT_TYPE + "accounts";
            case ACCOUNT_ID:
                return CONTENT_ITEM_TYPE + "accounts";
            case THREAD_REPRESENTATION:
                return CONTENT_TYPE + "mail_thread_representation";
            case THREAD_REPRESENTATION_ID:
                return CONTENT_ITEM_TYPE + "mail_thread_representation";
            // Returns a complete literal that is not built from CONTENT_TYPE.
            case CONTACTS_ALL:
                return "vnd.android.cursor.dir/vnd.park.exchange.client.app.contacts.contact";
            case PUSH_FILTERS:
                return CONTENT_TYPE + "push_filter_item";
            case PUSH_FILTER_ID:
                return CONTENT_ITEM_TYPE + "push_filter_item";
            case PUSH_GROUP_FILTERS:
                return CONTENT_TYPE + "push_filter_group";
            case PUSH_GROUP_FILTER_ID:
                return CONTENT_ITEM_TYPE + "push_filter_group";
            case MONEY_ATTACHES:
                return CONTENT_TYPE + "mails_money_attachments";
            case META_THREADS:
                return CONTENT_TYPE + "meta_threads";
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri + ", matched value = " + match);

        }
    }

    /**
     * Uri.withAppendedPath appends without encoding, so the slash here adds two segments, the
     * account name and then "folder"; an account name with reserved characters is taken as already
     * encoded.
     */
    public static Uri getFolderContentUri(String accountName) {
        return Uri.withAppendedPath(MailBoxFolder.CONTENT_URI, accountName + "/folder");
    }

    /**
     * folderUri is appended as encoded path text, so a value containing slashes adds several
     * segments.
     */
    public static Uri getFolderItemUri(String accountName, String folderUri) {
        return getFolderContentUri(accountName).buildUpon().appendEncodedPath(folderUri).build();
    }

    /**
     * Account-scoped filter URI: the base plus the account name and "filters".
     */
    public static Uri getFilterContentUri(String accountName) {
        return Uri.withAppendedPath(Filter.CONTENT_URI, accountName + "/filters");
    }

    /**
     * Filter URI with no account segment.
     */
    public static Uri getFilterContentUri() {
        return Uri.withAppendedPath(Filter.CONTENT_URI, "filters");
    }

    /**
     * Uses the literal account segment "any".
     */
    public static Uri getFolderContentUri() {
        return getFolderContentUri("any");
    }
}
