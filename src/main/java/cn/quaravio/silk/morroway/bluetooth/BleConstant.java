package cn.quaravio.silk.morroway.bluetooth;

/**
 * Protocol constants shared with the lock. Each ACK code is its command with the high bit set, for
 * example 0x21 | 0x80 = 0xA1 and 0x11 | 0x80 = 0x91.
 */
public class BleConstant {

    /**
     * 绑定设备 1
     */
    public static final int SEARCH_TYPE_BIND_DEVICE_START = 1;
    /**
     * 绑定设备结束
     */
    public static final int SEARCH_TYPE_BIND_DEVICE_END = 2;
    /**
     * 开关锁界面显示设备列表时
     */
    public static final int SEARCH_TYPE_GET_DEVICE_LIST = 4;
    /**
     * 扫码获锁命令
     */
    public static final int CONNECT_DEVICE_TYPE_SCAN_CODE = 0;
    /**
     * 普通连接命令（连接老锁或开关锁过程中的连接命令，APP收到这个命令，不再需要返回ACK应答）
     */
    public static final int CONNECT_DEVICE_TYPE_NORMAL = 1;
    /**
     * KGAppAgent在获取服务端的随机数时，需要使用常量随机数进行异或操作，该随机数由AES加密提供， 必须和服务端保持一直，否则会出现加密失败等异常情况
     */

    public static final byte[] AES_KEY = new byte[] {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * 新版锁的sevice id write id
     */
    public static final String SEND_SID = "f000";
    /**
     * Short hex ids. Writes go to SEND_CID under SEND_SID.
     */
    public static final String SEND_CID = "f001";
    /**
     * 新版锁的sevice id notify id
     */
    public static final String NOTIFY_SID = "e600";
    /**
     * Notifications from newer locks arrive on NOTIFY_CID, which sits in a different service from
     * the write characteristic.
     */
    public static final String NOTIFY_CID = "e601";


    /**
     * 老版锁的sevice id write id
     */
    public static final String OLD_SEND_SID = "ffe5";
    /**
     * Older locks use a separate id pair, so both sets have to be kept.
     */
    public static final String OLD_SEND_CID = "ffe9";
    /**
     * 老版锁的sevice id notify id
     */
    public static final String OLD_NOTIFY_SID = "ffe0";
    /**
     * On old locks the notify characteristic also lives in its own service, apart from the write
     * one.
     */
    public static final String OLD_NOTIFY_CID = "ffe4";



    // -------------- 获取随机数CMD_GET_RANDOM_NUM enum  ----------------
    /**
     * BLE 发送 获取随机数
     */
    public static final int CMD_GET_RANDOM_NUM = 0x21;
    /**
     * App 回复 BLE
     */
    public static final int CMD_GET_RANDOM_NUM_ACK = CMD_GET_RANDOM_NUM | 0x80;

    // -------------- 回复随机加密结果CMD_ENCRYPT_RANDOM_RESULT enum  ----------------
    /**
     * App 发送 BLE
     */
    public static final int CMD_ENCRYPT_RANDOM_RESULT = 0x22;
    /**
     * BLE 回复 App
     */
    public static final int CMD_ENCRYPT_RANDOM_RESULT_ACK = CMD_ENCRYPT_RANDOM_RESULT | 0x80;

    // -------------- 升级模式切换CMD_UPGRADE_MODE_SWITCH enum  ----------------
    /**
     * App 发送 BLE
     */
    public static final int CMD_UPGRADE_MODE_SWITCH = 0x11;
    /**
     * BLE 回复 App
     */
    public static final int CMD_UPGRADE_MODE_SWITCH_ACK = CMD_UPGRADE_MODE_SWITCH | 0x80;

    // -------------- 升级固件CMD_UPGRADE_FIRMWARE enum  ----------------
    /**
     * App 发送 BLE
     */
    public static final int CMD_UPGRADE_FIRMWARE = 0x12;
    /**
     * BLE 回复 App
     */
    public static final int CMD_UPGRADE_FIRMWARE_ACK = CMD_UPGRADE_FIRMWARE | 0x80;

    /**
     * 异或等 处理错误
     */
    public static final int BLE_ERR_DEVICE_AUTH_ALREADY = 0x1202;
    /**
     * 关机命令下发对应的返回码
     */
    public static final int BLE_ERR_DEVICE_SHUTDOWN_ALREADY = 0x1205;
}
