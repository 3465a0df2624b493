/*
 * Every address is the server root plus a fixed path, and all of them are assigned in one place,
 * so they always move together. Each is a plain mutable static: the static block fills them once
 * when the class loads, and every later setServerUrl call overwrites the whole set.
 */
package cn.quaravio.silk.api;

/**
 * 云端接口地址
 *
 * The server's address is a setting: the system property "silk.server.url" (read when the class
 * loads), or setServerUrl at run time. Without it the app talks to this machine,
 * http://127.0.0.1:8080/cloud. Several names that callers use for one path share its value.
 */
public class ApiUrls {

    /**
     * The key of the system property read once in the static block.
     */
    public static final String SERVER_URL_PROPERTY = "silk.server.url";
    /**
     * Used only when that property is unset.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/cloud";

    /** 服务器根地址 */
    public static String BASE_URL;
    /**
     * Always holds the same value as BASE_URL, because setServerUrl sets both.
     */
    public static String SERVER_URL;

    /* 用户账号 */
    public static String USER_LOGIN;
    /**
     * Same string as USER_LOGIN; both are assigned in one chained statement.
     */
    public static String USER_LOGIN_URL;
    public static String USER_LOGIN_OUT;
    public static String LOGOUT_URL;
    public static String SEND_SMS_CODE;
    public static String SEND_SMS_CODE_URL;
    public static String SEND_VERIFY_CODE_URL;
    public static String REGISTER_USER;
    public static String USER_INFO;
    public static String USER_INFO_URL;
    public static String MODIFY_NICKNAME;
    public static String MODIFY_MOBILE;
    public static String UPDATE_AVATAR;
    public static String MODIFY_USER_AVATAR;
    public static String UPLOAD_AVATAR;
    public static String UPLOAD_PICTURE;
    public static String VERIFY_PASSWORD;
    public static String QUARAVIO_MODIFY_PWD;
    public static String QUARAVIO_UPDATE_PWD;
    public static String QUARAVIO_NEW_NOREMIND_PWD;
    public static String QUICK_UNLOCK_URL;

    /* 手机钥匙证书 */
    public static String REGISTER_DEVICE;
    /**
     * Same string as REGISTER_DEVICE.
     */
    public static String UPLOAD_DEVICE_KEY;
    public static String CREATE_USER_CERT_URL;
    public static String GET_USER_CERT_URL;

    /* 门锁 */
    public static String LOCK_LIST;
    public static String LOCK_INFO;
    public static String LOCK_INFO_URL;
    public static String SET_CARE_REMOTE;
    public static String MODIFY_LOCK_NAME;
    public static String SWITCH_LOCK_MODE;
    public static String ADMIN_LOCK_OPT;
    public static String UNLOCK_RECORD_URL;
    public static String LOCK_USER_LIST;
    public static String USER_KEY_LIST_URL;
    public static String UNLOCK_CHECK_URL;
    public static String UNLOCK_REQUEST_URL;
    public static String RESET_PWD_CURRENT_TIME_URL;

    /* 钥匙 */
    public static String MODIFY_KEY_NAME;
    public static String MODIFY_KEY_USER;
    public static String MODIFY_LOCK_USER;
    public static String MODIFY_USER_REMARK;
    public static String USER_OPERATE_LOCK;
    public static String CANCEL_KEY_OPERATION;
    public static String CLOSE_KEY_URL;

    /* 门锁授权数据上传 */
    public static String USER_AUTH_URL;
    public static String LOCK_AUTH_URL;
    public static String MOBILE_SUBMIT_URL;

    /* 远程开锁 */
    public static String REMOTE_TASK_URL;
    public static String REMOTE_TASK_LIST_URL;
    public static String QUERY_REMOTE_TASK_URL;
    public static String REMOTE_TASK_STATE_URL;
    public static String SUBMIT_REMOTE_TASK_URL;
    public static String REMOTE_TASK_DEAL_URL;
    /**
     * Same string as SUBMIT_REMOTE_TASK_URL and REMOTE_TASK_DEAL_URL.
     */
    public static String URL_REMOTE_UNLOCK;

    /* 通知、版本 */
    public static String NOTICE_LIST_URL;
    public static String NOTICE_READ_URL;
    public static String CHECK_UPDATE;
    public static String CHECK_VERSION_URL;

    /* 网页 */
    public static String ADD_KEY_URL;
    public static String ADD_OWN_KEY_URL;
    public static String SUPPORT_PAGE;
    public static String PRIVATE_MESSAGE_URL;
    public static String WEB_DELETE_KEY;

    static {
        // The property is read when the class is first used; setting it after that has no effect
        // until setServerUrl is called.
        setServerUrl(System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL));
    }

    /**
     * Points every address at the given server root, e.g. "http://127.0.0.1:8080/cloud".
     */
    public static void setServerUrl(String serverUrl) {
        // The root is joined directly to paths that begin with "/", so it should not end in "/"; a
        // root R gives R + "/user/login", and a null root gives BASE_URL null and paths that start
        // with the text "null".
        BASE_URL = serverUrl;
        // Strings read from these fields before a call keep the old root, because the call assigns
        // new strings and does not change the old ones.
        SERVER_URL = serverUrl;

        // The chained assignment gives both names the same string.
        USER_LOGIN = USER_LOGIN_URL = serverUrl + "/user/login";
        USER_LOGIN_OUT = LOGOUT_URL = serverUrl + "/user/logout";
        SEND_SMS_CODE = SEND_SMS_CODE_URL = serverUrl + "/user/sms/send";
        SEND_VERIFY_CODE_URL = serverUrl + "/user/sms/verify";
        REGISTER_USER = serverUrl + "/user/register";
        USER_INFO = USER_INFO_URL = serverUrl + "/user/info";
        MODIFY_NICKNAME = serverUrl + "/user/nickname";
        MODIFY_MOBILE = serverUrl + "/user/mobile";
        UPDATE_AVATAR = MODIFY_USER_AVATAR = serverUrl + "/user/avatar";
        // Avatar upload and picture upload share the file-upload path.
        UPLOAD_AVATAR = UPLOAD_PICTURE = serverUrl + "/file/upload";
        VERIFY_PASSWORD = serverUrl + "/user/password/verify";
        QUARAVIO_MODIFY_PWD = serverUrl + "/user/password/modify";
        QUARAVIO_UPDATE_PWD = serverUrl + "/user/password/update";
        QUARAVIO_NEW_NOREMIND_PWD = serverUrl + "/user/password/set";
        QUICK_UNLOCK_URL = serverUrl + "/user/quickUnlock";

        // Registering the device and uploading its key share one path.
        REGISTER_DEVICE = UPLOAD_DEVICE_KEY = serverUrl + "/device/key";
        CREATE_USER_CERT_URL = serverUrl + "/cert/create";
        GET_USER_CERT_URL = serverUrl + "/cert/get";

        LOCK_LIST = serverUrl + "/lock/list";
        LOCK_INFO = LOCK_INFO_URL = serverUrl + "/lock/info";
        SET_CARE_REMOTE = serverUrl + "/lock/careRemote";
        MODIFY_LOCK_NAME = serverUrl + "/lock/name";
        SWITCH_LOCK_MODE = serverUrl + "/lock/mode";
        ADMIN_LOCK_OPT = serverUrl + "/lock/admin";
        UNLOCK_RECORD_URL = serverUrl + "/lock/records";
        LOCK_USER_LIST = serverUrl + "/lock/keys";
        USER_KEY_LIST_URL = serverUrl + "/lock/user/keys";
        UNLOCK_CHECK_URL = serverUrl + "/unlock/check";
        UNLOCK_REQUEST_URL = serverUrl + "/unlock/request";
        // The time path, with no section prefix, unlike the other lock addresses.
        RESET_PWD_CURRENT_TIME_URL = serverUrl + "/time";

        MODIFY_KEY_NAME = serverUrl + "/key/name";
        MODIFY_KEY_USER = serverUrl + "/key/user";
        MODIFY_LOCK_USER = serverUrl + "/key/avatar";
        MODIFY_USER_REMARK = serverUrl + "/key/remark";
        USER_OPERATE_LOCK = serverUrl + "/key/operate";
        CANCEL_KEY_OPERATION = serverUrl + "/key/operate/cancel";
        CLOSE_KEY_URL = serverUrl + "/key/close";

        USER_AUTH_URL = serverUrl + "/lock/auth/user";
        LOCK_AUTH_URL = serverUrl + "/lock/auth/key";
        MOBILE_SUBMIT_URL = serverUrl + "/lock/auth/mobile";

        // Two names for the task list path.
        REMOTE_TASK_URL = REMOTE_TASK_LIST_URL = serverUrl + "/remote/tasks";
        QUERY_REMOTE_TASK_URL = REMOTE_TASK_STATE_URL = serverUrl + "/remote/task/state";
        // Three names share the task handling path.
        SUBMIT_REMOTE_TASK_URL = REMOTE_TASK_DEAL_URL = URL_REMOTE_UNLOCK = serverUrl + "/remote/task/deal";

        NOTICE_LIST_URL = serverUrl + "/notice/list";
        NOTICE_READ_URL = serverUrl + "/notice/read";
        // Both version-check names share one path.
        CHECK_UPDATE = CHECK_VERSION_URL = serverUrl + "/app/version";

        // Page addresses are built the same way as the API ones, so they follow the root too.
        ADD_KEY_URL = serverUrl + "/page/addKey";
        ADD_OWN_KEY_URL = serverUrl + "/page/addOwnKey";
        SUPPORT_PAGE = serverUrl + "/page/support";
        PRIVATE_MESSAGE_URL = serverUrl + "/page/message";
        WEB_DELETE_KEY = serverUrl + "/page/deleteKey";
    }
}
