package com.welmevel.sup.android;

/**
 * The user data the web client answers to getUserData; the field names are the keys of the
 * JavaScript object.
 */
public class UserData {
    public static final String USER_ID_FIELD_NAME = "userID";
    public static final String USER_NAME_FIELD_NAME = "userName";
    /**
     * Kept as text, not a number.
     */
    public static final String TOTAL_GOLD_FIELD_NAME = "totalGold";

    /**
     * Package-private and unset until filled, so any of them may be null; SupAnalytics sends null
     * as "".
     */
    String userID;
    String userName;
    String totalGold;
}
