/*
 * Shared constants: Bluetooth availability results, action strings prefixed with cn.quaravio.silk,
 * notification channel ids and display names, local key type selectors, a few int codes, and a log
 * retention limit in days. Strings and ints are compared by value, so the same constant must be
 * used wherever a value is produced and where it is checked.
 */
package cn.quaravio.silk.ble.constant;

public class Constant {

    /**
     * The three availability results are distinct values 0, 1 and 2, so they can serve as switch
     * labels.
     */
    public static final int BLUETOOTH_OPEN_SUCCESS = 0;//蓝牙打开成功
    public static final int BLUETOOTH_NOT_SUPPORT = 1;//蓝牙不支持
    public static final int BLUETOOTH_NOT_OPEN = 2;//蓝牙没打开

    //p锁管理自动登记广播
    public static final String ACTION_P_MANAGE_DATA = "cn.quaravio.silk.P_MANAGE_DATA";

    public static final String ACTION_P_MANAGE_CMD = "cn.quaravio.silk.P_MANAGE_CMD";

    public static final int BLE_P_CMD_PASS_VERIFY_RET = 0x1e;

    //即时锁本地开锁
    public static final String ACTION_MAYBE_UNLOCK_ACTION = "cn.quaravio.silk.MAYBE_UNLOCK_ACTION";

    //即时锁本地开锁结果
    public static final String LOCAL_UNLOCK_RESULT_INFO = "cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO";

    /**
     * The default and DOE selectors are 0 and 1. USE_LOCAL_KEY_TYPE_KEYSTORE is also 0, so it
     * compares equal to the default selector.
     */
    public static final int USE_LOCAL_KEY_TYPE_DEFAULT = 0;
    public static final int USE_LOCAL_KEY_TYPE_DOE = 1;

    public static final int USE_LOCAL_KEY_TYPE_KEYSTORE = 0;

    public static final String ACTION_BOND_MOBILE_FAIL = "cn.quaravio.silk.BOND_MOBILE_FAIL";
    public static final String ACTION_BOND_MOBILE_CONNECT = "cn.quaravio.silk.BOND_MOBILE_CONNECT";

    /**
     * Each channel id is paired with the display name below it. The "1" and "msgChannelId"
     * channels share one name, so in Android settings they look the same but remain separate
     * channels.
     */
    public static final String NOTICE_CHANNEL_ID_NORMAL = "noticeChannelId";
    public static final String NOTICE_CHANNEL_NAME_NORMAL = "普通通知";
    public static final String NOTICE_CHANNEL_ID_MESSAGE_1 = "1";
    public static final String NOTICE_CHANNEL_NAME_MESSAGE_1 = "远程开锁通知";
    public static final String NOTICE_CHANNEL_ID_MESSAGE = "msgChannelId";
    public static final String NOTICE_CHANNEL_NAME_MESSAGE = "远程开锁通知";
    public static final String NOTICE_CHANNEL_ID_DOWNLOAD = "downLoadChannelId";
    public static final String NOTICE_CHANNEL_NAME_DOWNLOAD = "升级通知";

    public static final int ACTION_CREATE_TEMP_CODE = 0x6059;

    public static final String SYSTEM_LOCAL_OPEN_LOCK_STATUS = "cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS";
    public static final int SYSTEM_LOCAL_OPEN_LOCK_CONNECTED = 0x6053;
    public static final int SYSTEM_LOCAL_OPEN_LOCK_DISCONNECTED = 0x6054;

    /**
     * The log retention limit, in days, is held as a plain int.
     */
    public static final int MAX_LOG_FILE_DAYS = 15;
}
