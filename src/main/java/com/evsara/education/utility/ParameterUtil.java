/*
 * Holds the process-wide server addresses, the local storage folders and the SharedPreferences
 * file names as static fields. setServerUrl must run before anything reads url, webServiceUrl or
 * resourceDownloadUrl; until then all three are null. The storage paths are worked out once, when
 * the class is first loaded.
 */
package com.evsara.education.utility;

import android.os.Environment;

/**
 * 系统参数: the server's addresses, the SharedPreferences file names and the save paths.
 */
public class ParameterUtil {

    /**
     * Site root without a trailing "/"; set from the string resource server_url when the application starts.
     */
    public static String url;
    /**
     * API base address, always ending in "/", so a method path can be appended directly.
     */
    public static String webServiceUrl;
    /**
     * Resource download base address, which also ends in "/".
     */
    public static String resourceDownloadUrl;

    /**
     * Built from the external storage root at class load. If the root is /sdcard, this is
     * "/sdcard/evsara/". Both folders below sit inside it and end in "/", so file names can be
     * appended to them.
     */
    public static String savePath = Environment.getExternalStorageDirectory().getPath() + "/evsara/";
    public static String saveAttachTempPath = savePath + "temp/";
    public static String saveAttachTempZipPath = savePath + "zip/";

    /**
     * Preference file names. Renaming one makes the app read a different file, and anything saved
     * under the old name is no longer seen.
     */
    public static final String CUR_ACCOUNT_MANAGEMENT_XML = "cur_account_management";
    public static final String SYS_SETTING_XML = "sys_setting";
    public static final String ACTIVITY_LIST_MANAGEMENT_XML = "activity_list_management";
    public static final String APP_LIST_MANAGEMENT_XML = "app_list_management";
    public static final String CATALOG_LIST_MANAGEMENT_XML = "catalog_list_management";
    public static final String CHANNEL_LIST_MANAGEMENT_XML = "channel_list_management";
    public static final String CLASSMATE_LIST_MANAGEMENT_XML = "classmate_list_management";
    public static final String COMMENT_LIST_MANAGEMENT_XML = "comment_list_management";
    public static final String CONTACT_LIST_MANAGEMENT_XML = "contact_list_management";
    public static final String COOR_LIST_MANAGEMENT_XML = "coor_list_management";
    public static final String COURSE_LIST_MANAGEMENT_XML = "course_list_management";
    public static final String DOC_LIST_MANAGEMENT_XML = "doc_list_management";
    public static final String INFO_LIST_MANAGEMENT_XML = "info_list_management";
    public static final String LESSON_LIST_MANAGEMENT_XML = "lesson_list_management";
    public static final String LETTER_LIST_MANAGEMENT_XML = "letter_list_management";
    public static final String LIVE_LIST_MANAGEMENT_XML = "live_list_management";
    public static final String MSG_LIST_MANAGEMENT_XML = "msg_list_management";
    public static final String NOTICE_LIST_MANAGEMENT_XML = "notice_list_management";
    public static final String ORDER_LIST_MANAGEMENT_XML = "order_list_management";
    public static final String SUBJECT_LIST_MANAGEMENT_XML = "subject_list_management";
    public static final String TOPIC_LIST_MANAGEMENT_XML = "topic_list_management";

    /**
     * Points every address at the server whose root is given, e.g. "http://127.0.0.1:8080".
     */
    public static void setServerUrl(String serverUrl) {
        url = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
        webServiceUrl = url + "/api/";
        resourceDownloadUrl = url + "/res/";
    }
}
