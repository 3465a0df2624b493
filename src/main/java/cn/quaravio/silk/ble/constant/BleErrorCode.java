/*
 * Integer status and error codes for lock operations over Bluetooth LE, each declared as a public
 * static final int so callers can compare and switch on them. Codes 100 to 121 cover prompts and
 * statuses. The 3248 to 3253 group sits under a log marker. Codes 176 to 191 and 224 to 231 are
 * business errors, which are declared out of numeric order.
 */
package cn.quaravio.silk.ble.constant;

/**
 * Java inlines static final int constants into the classes that use them, so changing a value here
 * only takes effect in callers once they are recompiled.
 */
public class BleErrorCode {
    public static final int BLE_NOT_FOUND_WIFI = 100;//近期未检测到可连接的wifi
    public static final int BLE_CONNECT_WIFI_FAIL = 101;//wifi连接错误
    public static final int BLE_NOT_SUPPORT = 102;//低功耗蓝牙不支持
    public static final int BLE_NOT_OPEN = 103;//蓝牙未打开
    public static final int BLE_OPEN_SUCCESS = 104;//开锁成功
    public static final int BLE_SUCCESS_MODIFY_ADMIN_PWD = 105;//管理员密码修改成功
    public static final int BLE_INVALID_ADMIN_PWD = 106;//错误的管理员密码
    public static final int BLE_INIT_ADMIN_PWD = 107;//初始管理员密码
    public static final int BLE_WIFI_CONNECT_SUCCESS = 108;//WiFi连接成功
    public static final int BLE_AUTO_ADJUST_TIME_SUCCESS = 109;//自动校准时间提示
    public static final int BLE_AUTH_PHONE_REMIND = 110;//授权手机提示
    /**
     * 111 is not assigned between BLE_AUTH_PHONE_REMIND and BLE_AUTH_SELF_PHONE_REMIND, and 115 is
     * not assigned before BLE_HEART_BEAT_PACKAGE.
     */
    public static final int BLE_AUTH_SELF_PHONE_REMIND = 112;//不能操作自己手机
    public static final int BLE_UPDATE_LOCK_REMIND = 113;//固件升级提示
    public static final int BLE_MANUAL_ADJUST_TIME_SUCCES = 114;//手动校准时间提示
    public static final int BLE_HEART_BEAT_PACKAGE = 116;//心跳包
    public static final int BLE_CUT_DOWN_CONNECT_REMIND = 117;//取消联网
    public static final int BLE_CURRENT_KEY_NO_EXIT = 118;//手机密钥状态异常
    public static final int BLE_WIFI_NOT_SUPPORT = 119;//wifi不支持
    public static final int BLE_CURRENT_PHONE_IS_FORBIDDEN = 120;//现有手机被禁用
    public static final int BLE_CURRENT_USER_IS_FORBIDDEN = 121;//现有用户被禁用
    //log
    public static final int BLE_SUCCESS_MODIFY_USER_PWD = 3251; //修改用户密码(卡、指纹、密码)成功
    public static final int BLE_CLEAR_ALL_USER_SUCCESS = 3253; //清除卡、指纹、密码成功
    public static final int BLE_PWD_INPUT_ERROR = 3252; //密码输错三次
    public static final int BLE_ERR_LOCK_CONNECT = 3250; //密码输错三次，用户退出
    public static final int BLE_ERR_EXPETION_DISCONNCT = 3249; //操作时异常断开
    public static final int BLE_ERR_TIME_OUT = 3248; //执行超时，需要3次之间累加
    public static final int BLE_ERR_USER_WANT_EXIT = 3250;//三次输错密码，用户选择退出

    /**
     * Codes 176 to 191 form an unbroken run. In the 224 to 231 run, 231 is declared before 227 to
     * 230.
     */
    public static final int BLE_ERR_BIZ_USER_ALREADY_EXISTS = 177 ;
    public static final int BLE_ERR_BIZ_USER_FULL = 176;
    public static final int BLE_ERR_BIZ_KEY_NOT_EXISTS=180;
    public static final int BLE_ERR_BIZ_KEY_ALREADY_EXISTS=181;
    public static final int BLE_ERR_BIZ_KEY_FULL = 179;
    public static final int BLE_ERR_BIZ_FINGER_FULL = 178;
    public static final int BLE_ERR_BIZ_KEY_DATA_INVALID = 182;
    public static final int BLE_ERR_BIZ_NO_KEY_OR_FINGER_FOUND = 183;
    public static final int BLE_ERR_BIZ_KEY_COMM_FAILED = 184;
    public static final int BLE_ERR_BIZ_SAVE_DATA_FAILED = 185;
    public static final int BLE_ERR_BIZ_USER_OPERATION_TIMEOUT = 186;
    public static final int BLE_ERR_BIZ_USER_CANCELED = 187;
    public static final int BLE_ERR_BIZ_INVALID_TIME = 188;
    public static final int BLE_ERR_BIZ_INVALID_TIMEZONE = 189;
    public static final int BLE_ERR_BIZ_SIGN_VERIFY_FAILED = 190;
    public static final int BLE_ERR_BIZ_COMM_FAILED = 191;
    public static final int BLE_ERR_BIZ_USER_PASSWORD_INVALID = 224;
    public static final int BLE_ERR_BIZ_USER_PASSWORD_NOT_EXIST= 225;
    public static final int BLE_ERR_BIZ_USER_PASSWORD_CONFLICT= 226;
    public static final int BLE_ERR_BIZ_USER_PASSWORD_DISABLED= 231;
    public static final int BLE_ERR_BIZ_REMOTE_ASK_TIMEOUT=227;
    public static final int BLE_ERR_BIZ_REMOTE_AUTH_FAILED=228;
    public static final int BLE_ERR_BIZ_REMOTE_ASK_CLOUD_FAILED=229;
    public static final int BLE_ERR_BIZ_REMOTE_ASK_ROUTE_FAILED=230;
}
