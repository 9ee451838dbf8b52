/*
 * Holds shared string constants: item MIME types for category, custom and profile rows, the
 * generic data column names mapped to profile fields, and the account type string.
 */
package com.dalvavik.mynotes.util;

public class Constants {
    public static final String CATEGORY_ITEM_TYPE = "vnd.dalvavik.cursor.item/category";
    public static final String CUSTOM_ITEM_TYPE = "vnd.dalvavik.cursor.item/custom";
    public static final String CONTACTS_MIME_PROFILE = "vnd.android.cursor.item/vnd.mynotes.profile";
    public static final String CONTACTS_DATA_PID = "data1";
    public static final String CONTACTS_DATA_DETAIL = "data3";
    public static final String CONTACTS_DATA_SUMMARY = "data2";
    public static final String ACCOUNT_TYPE = "com.dalvavik.mynotes";
}
