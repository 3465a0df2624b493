/*
 * Integer codes sent to JS: connection codes go in the "state" field of onBleConnectState, and
 * Bluetooth-status codes resolve getBleStatus. Groups reuse values such as 0, so a code's meaning
 * depends on which channel carries it.
 */
package cn.quaravio.silk.morroway.manager;

public class RnStatesCode {
    //连接情况
    public static final int BIND_SUCCESS           = 0;
    public static final int BIND_ERROR             = -1;
    public static final int BLE_CONNECT_ERROR      = -2;
    public static final int BLE_DISCONNECTED       = -3;
    public static final int NOT_FOUND_DEVICE       = -4;

    public static final int BLE_OFF = -5;//手机蓝牙已关闭
    public static final int BLE_ON = -6;//手机蓝牙已打开

    public static final int DEVICE_OFF_LINE = -7;//设备已下线


    //蓝牙状态
    public static final int BLUETOOTH_OPEN_SUCCESS = 0;
    public static final int BLUETOOTH_NOT_SUPPORT  = 1;
    public static final int BLUETOOTH_NOT_OPEN     = 2;

    //固件升级时状态
    public static final int DEV_UPGRADE_STATE_READY = 0;
    public static final int DEV_UPGRADE_STATE_UPDING = 1;
    public static final int DEV_UPGRADE_STATE_FINISH = 2;
    public static final int DEV_UPGRADE_STATE_ERROR = 3;
}
