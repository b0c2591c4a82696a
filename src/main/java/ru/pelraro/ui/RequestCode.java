package ru.pelraro.ui;

/**
 * The request codes of the app's screens and dialogs; id() is what goes to
 * startActivityForResult and setTargetFragment.
 */
public enum RequestCode {
    UNKNOWN,
    ADD_ADDRESS,
    ATTACH_MONEY,
    CANCEL_LOADING,
    CANCEL_TRANSACTION,
    CHANGE_PIN,
    CLEAR_BIN,
    CLEAR_SPAM,
    COLLECT_DEBUG_INFO,
    CREATE_ACCOUNT,
    CREATE_FOLDER,
    CROP_AVATAR,
    DELETE_DIALOG,
    DELETE_FILTER,
    DELETE_FOLDER,
    EDIT_FOLDER,
    EXIT_ALL,
    FACEBOOK_LIKE,
    FILE_FROM_ANOTHER_APP,
    FILE_FROM_GALLERY_BROWSER,
    FILTER_ADDED_SUCCESS,
    FOLDER_LOGIN,
    GET_ATTACH_FROM_GALLERY_BROWSER,
    GET_CONTACTS_PERMISSION,
    GET_EXTERNAL_STORAGE_PERMISSION,
    GET_FINGERPRINT_PERMISSION,
    INPUT_FIRST_NAME,
    INPUT_LAST_NAME,
    LOAD_ATTACH_PERMISSION,
    LOGOUT,
    MARK_SPAM,
    MARK_WITH_META_THREADS,
    MOVE_TO_FOLDER,
    MOVE_WITH_META_THREADS,
    PLUS_ONE,
    READ_PHONE_STATE_PERMISSION,
    RENAME_FOLDER,
    SAVE_ATTACHMENT,
    SAVE_DRAFT,
    SAVE_SMART_LOCK_ACCOUNT,
    SAVE_TO_CLOUD,
    SELECT_ADDRESS_FOR_BCC_FIELD,
    SELECT_ADDRESS_FOR_CC_BCC_FIELD,
    SELECT_ADDRESS_FOR_CC_FIELD,
    SELECT_ADDRESS_FOR_TO_FIELD,
    SELECT_AVATAR_SOURCE,
    SELECT_DRAFT_SCALE,
    SELECT_SCALE,
    SET_PIN,
    TAKE_PHOTO,
    VALIDATE_PIN,
    VALIDATE_PIN_BEFORE_ENTER_SETTINGS;

    public int id() {
        return ordinal();
    }

    /**
     * The code with that id, or UNKNOWN.
     */
    public static RequestCode from(int id) {
        RequestCode[] codes = values();
        return id > 0 && id < codes.length ? codes[id] : UNKNOWN;
    }
}
