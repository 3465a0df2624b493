/*
 * Runs a started Android service that makes the phone act as a Bluetooth LE peripheral toward a
 * lock: it advertises manufacturer data, hosts a GATT service and trades framed packets with the
 * connected lock through CommBLE. Each start intent is handed to ServiceHandler on a private
 * HandlerThread, so handleIntent and its handlers run one at a time off the main thread. GATT
 * callbacks and Timer tasks run on other threads and share connectedDevices, commandQueue,
 * bondMode and the advertising flag with the handlers. Frames the lock writes go into
 * CommBLE.recvBlePkg and come back through onRecvCompleted, which signs data, sends the
 * certificate bundle or broadcasts results. Outgoing frames leave packet by packet as CHAR4
 * notifications, and queued commands wait until a lock is connected and CommBLE is idle.
 */
package cn.quaravio.silk.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.ble.CommBLE;
import cn.quaravio.silk.ble.profile.DeviceProfile;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.TimeOutTask;
import cn.quaravio.silk.bean.UserCommand;
import cn.quaravio.silk.db.KeyInfoStore;
import cn.quaravio.silk.db.LockTaskStore;
import cn.quaravio.silk.utils.BluetoothStateUtil;
import cn.quaravio.silk.utils.CryptoHelper;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.LogUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.SynchronizedArrayList;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothService extends Service {

    public static final String TAG = BluetoothService.class.getSimpleName();

    /**
     * action
     */
    private static final String ACTION_START = "cn.quaravio.silk.service.action.START";
    private static final String ACTION_READVERT = "cn.quaravio.silk.service.action.READVERT";
    private static final String ACTION_STOP = "cn.quaravio.silk.service.action.STOP";
    private static final String ACTION_RESTART = "cn.quaravio.silk.service.action.RESTART";
    private static final String ACTION_COMMAND = "cn.quaravio.silk.service.action.COMMAND";
    private static final String ACTION_RESTORE = "cn.quaravio.silk.service.action.RESTORE";
    /**
     * Public so other components can build these intents; ACTION_TIME_OUT_REMIND is also the
     * action that buildTimeOutMessage posts back to this service's own handler.
     */
    public static final String ACTION_DESTROY_MODE = "cn.quaravio.silk.service.extra.DESTORY_MODE";
    private static final String ACTION_TIME_TASK = "cn.quaravio.silk.service.action.TIME_TASK";
    public static final String ACTION_TIME_OUT_REMIND = "cn.quaravio.silk.service.action.TIME_OUT_REMIND";

    private static final String EXTRA_BOND_MODE = "cn.quaravio.silk.service.extra.BOND_MODE";
    private static final String EXTRA_CURRENT_LOCK = "cn.quaravio.silk.service.extra.CURRENT_LOCK";
    private static final String EXTRA_P_MANAGE_CMD = "cn.quaravio.silk.P_MANAGE_CMD";
    private static final String EXTRA_P_MANAGE_DATA = "cn.quaravio.silk.P_MANAGE_DATA";
    private static final String EXTRA_HALT_MODE = "cn.quaravio.silk.service.extra.HALT_MODE";
    private static final String EXTRA_P_TIME_OUT_TASK = "cn.quaravio.silk.P_TIME_OUT_TASK";
    /**
     * Carries a long timeout tag, which handleTimeTask compares with shortTimeout to choose
     * between the one-shot timeout and the periodic heartbeat.
     */
    private static final String EXTRA_TIME_OUT = "TIME_OUT";

    /**
     * Preference key holding the serial of the managed lock; the heartbeat and timeout tasks use
     * the stored value to look up its TimeOutTask record in LockTaskStore.
     */
    private static final String PREF_MANAGE_LOCK_SN = "manage_lock_sn";


    /**
     * Nothing binds to this service; every interaction goes through the static helpers below,
     * which call startService with an action intent.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static boolean enabled = true;
    /**
     * Zero-length array used only as a monitor, so connect and disconnect callbacks update
     * connectedDevices and the connected flag one at a time.
     */
    private static byte[] LOCK = new byte[0]; // 互斥锁对象

    /**
     * Set to true only by advertiseCallback (on success or on "already started") and set back to
     * false by stopAdvertisingSafely; handlers read it to decide whether to act or to stop the
     * service.
     */
    private volatile boolean advertising; // 标记当前正在广播中
    /**
     * Set and cleared in onConnectionStateChange; handleRestart re-advertises only while no lock
     * is connected.
     */
    private volatile boolean connected; // 标记当前已连接
    /**
     * Mode last passed to startAdvertising: 0 normal, 1 bond, 3 management (advertises the lock
     * serial), 2 advertises no encrypted timestamp; other values fall back to mode 0's
     * manufacturer id.
     */
    private volatile int bondMode; // 广播模式：绑定、开锁

    /* ---------------------- 公用软硬件相关的成员变量 ---------------------- */
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /* ---------------------- 外围设备模式 ---------------------- */
    // 广播参数
    private BluetoothLeAdvertiser advertiser;
    /**
     * initBluetooth reopens gattServer each time it runs; gattService keeps the last built service
     * so writeToLock can fall back to it when the server does not return the service.
     */
    private BluetoothGattServer gattServer;
    private BluetoothGattService gattService;
    // 已连接设备
    private SynchronizedArrayList<BluetoothDevice> connectedDevices;

    /**
     * Assigned in the instance initializer below; it builds and splits outgoing frames,
     * reassembles incoming ones and holds bondLockSn and the comm state that processNextCommand
     * checks.
     */
    final CommBLE bleComm;

    // 蓝牙事务线程相关
    private volatile Looper looper;
    /**
     * Every intent from onStartCommand and every timeout reminder is posted here, so handleIntent
     * only ever runs on the worker looper.
     */
    private volatile ServiceHandler handler;

    /*   ---------------------- 心跳超时计时变量 ---------------------- */
    private final long heartbeatPeriod = 110000;  // 固定操作超时时间 单位：毫秒
    /**
     * heartbeatPeriod (110 s) is both the heartbeat Timer period and the longest allowed gap since
     * the lock record's lcd_utime; shortTimeout (10 s) is the one-shot delay and also the tag
     * value stored in TimeOutTask to mark the short-timeout phase.
     */
    private final long shortTimeout = 10000;       // 固定操作超时时间 单位：毫秒
    /**
     * cancelTimers nulls the heartbeat Timer and task so that startHeartbeatTimer creates fresh
     * ones, because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    private Timer heartbeatTimer;
    private HeartbeatTask heartbeatTask;
    private Timer timeoutTimer;
    private TimeoutTask timeoutTask;


    /* ---------------------- 其他 ---------------------- */
    private PendingIntent restartPendingIntent, restorePendingIntent;
    private BluetoothStateReceiver stateReceiver;
    /**
     * Keystore wrapper: it holds the EC signing key under the alias getSeedKey() and the RSA key
     * under getSeedKey() repeated twice; the RSA key protects the stored AES key.
     */
    private CryptoHelper keyStore;
    /**
     * FIFO of pending lock commands; queueCommand appends to it and processNextCommand takes the
     * head, and both methods are synchronized on the service.
     */
    private ArrayList<UserCommand> commandQueue;
    /**
     * Lock serial advertised in mode 3; every start or readvert intent replaces it, and
     * startWithMode passes the all-zero default.
     */
    private String currentLockSn = "000000000000";


    {
        keyStore = new CryptoHelper();
        stateReceiver = new BluetoothStateReceiver();
        commandQueue = new ArrayList<>();

        // CommBLE drives this callback: onPrepareSendCompleted once a frame is built,
        // onSendSinglePkg for each packet, onSendCompleted after the last packet, and
        // onRecvCompleted or onRecvError when an incoming frame ends.
        bleComm = new CommBLE(this, new CommBLE.CommBLECallback() {
            // Enables notifications on the CommBLE side and then starts sending; each packet comes
            // back through onSendSinglePkg, and from there goes to writeToLock.
            @Override
            public void onPrepareSendCompleted(int cmdType) {
                // 数据包已组好，开始逐包发出
                bleComm.notifyEnabled = true;
                bleComm.sendData();
            }

            // The boolean from writeToLock is handed back to CommBLE as the result of sending this
            // packet.
            @Override
            public boolean onSendSinglePkg(byte[] bytes) {
                return writeToLock(bytes);
            }

            // Both branches send the same BOND_MOBILE_FAIL broadcast with the lock's result code;
            // errors on command 198 produce no broadcast at all.
            @Override
            public void onRecvError(int cmdType, int resultCode) {

                // 198: BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM
                if (cmdType != 198) {
                    // 192: BLE_CMD_REQ_GET_CERT
                    if (cmdType == 192) {
                        Intent broadCast = new Intent("cn.quaravio.silk.BOND_MOBILE_FAIL");
                        broadCast.putExtra("code", resultCode);
                        sendBroadcast(broadCast);
                    } else {
                        // 写出事务失败
                        Intent sendBroadCast = new Intent("cn.quaravio.silk.BOND_MOBILE_FAIL");
                        sendBroadCast.putExtra("code", resultCode);
                        sendBroadcast(sendBroadCast);
                    }
                }
            }

            // Dispatches by command: 198 is signed and answered with 199, 192 is answered with the
            // certificate bundle as 193 (only when bondMode is not 0), 194 and 202 are broadcast
            // as results, and any other command is reported as a management result.
            @Override
            public void onRecvCompleted(int cmdType, byte[] data) {

                // 198: BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM
                if (cmdType == 198) {
                    // The possible-unlock broadcast goes out before signing, so listeners receive
                    // it even when signing fails and no reply is sent.
                    LogUtils.infoNoTag("onRecvCompleted command == BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM.BLE_CMD_REQ_GET_CERT !");
                    Intent broadCast = new Intent("cn.quaravio.silk.MAYBE_UNLOCK_ACTION");
                    sendBroadcast(broadCast);
                    // Signs the whole received payload; when it returns null the method returns
                    // early and the lock gets no 199 reply.
                    byte[] enData = encryptData(data);
                    if (enData == null) {
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.warn(TAG, "签名失败...");
                        }
                        return;
                    }
                    bleComm.prepareSendData(199, enData);
                } else if (cmdType == 192) {

                    LogUtils.infoNoTag("onRecvCompleted command == mCommBle.BLE_CMD_REQ_GET_CERT !");

                    // In mode 0 a certificate request is dropped without any reply or broadcast.
                    if (bondMode != 0) {
                        Intent broadCast = new Intent("cn.quaravio.silk.BOND_MOBILE_CONNECT");
                        sendBroadcast(broadCast);
                        String sourceData = FileUtils.bytesToHex(data);
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.debug(TAG, "接收门锁有效数据：" + sourceData);
                        }

                        // The first 8 bytes of the lock's payload are the part that gets signed
                        // and placed in the signature field of the reply.
                        byte[] encryptCount = new byte[8];
                        System.arraycopy(data, 0, encryptCount, 0, 8);
                        byte[] macAdressOut = null;
                        byte[] macAdressIn = null;
                        // A 113-byte payload marks the newer layout, which has no serial trailer
                        // and leaves out the phone name in the reply; any other length is read as
                        // the older layout.
                        boolean isNewCommand = (data.length == 113);
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.info(TAG, "接收门锁证书长度：" + data.length);
                        }
                        // Older layout: the last 8 bytes are the lock serial, so for a 40-byte
                        // payload bytes 32 to 39 are hex-formatted into bondLockSn, which later
                        // bond and unlock broadcasts report.
                        if (!isNewCommand) {
                            macAdressOut = new byte[8];
                            System.arraycopy(data, data.length - 8, macAdressOut, 0, 8);
                            bleComm.bondLockSn = FileUtils.formatSn(FileUtils.bytesToHex(macAdressOut));
                        }

                        // The signature goes into a fixed 72-byte field: a 70-byte signature is
                        // followed by 2 zero bytes, and a 72-byte one is copied as is; when
                        // signing returns null, macAdressIn stays null and the reply is skipped.
                        byte[] encryptMacAdress = encryptData(encryptCount);
                        if (encryptMacAdress != null && encryptMacAdress.length != 72) {
                            macAdressIn = new byte[72];
                            byte[] zeroPadding = new byte[72 - encryptMacAdress.length];
                            for (int i = 0; i < 72 - encryptMacAdress.length; i++) {
                                zeroPadding[i] = 0x00;
                            }
                            System.arraycopy(encryptMacAdress, 0, macAdressIn, 0, encryptMacAdress.length);
                            System.arraycopy(zeroPadding, 0, macAdressIn, encryptMacAdress.length, zeroPadding.length);
                        } else if (encryptMacAdress != null && encryptMacAdress.length == 72) {
                            macAdressIn = new byte[72];
                            System.arraycopy(encryptMacAdress, 0, macAdressIn, 0, encryptMacAdress.length);
                        }

                        // Certificate record of the current user; certBinStr is empty when there
                        // is no record.
                        KeyInfo keyInfo = KeyInfoStore.getKeyInfo(PrefUtils.getString("user_unique_id"));
                        String certBinStr = keyInfo != null ? keyInfo.getKeyCert() : "";
                        String aesKeyStr = getOrCreateAesKey();
                        // The bundle is sent only with a signature, a certificate source and a
                        // non-empty AES key; getOrCreateAesKey returns an empty string when it
                        // cannot decrypt the stored key.
                        if (macAdressIn != null && (!certBinStr.equals("") || keyInfo != null) && aesKeyStr.length() != 0) {

                            // Fixed 16-byte phone-name field: a longer name is cut to 16 bytes and
                            // a 10-byte name gets 6 trailing zeros; in the newer layout the field
                            // stays all zeros and is not sent.
                            byte[] phoneName = new byte[16];
                            if (!isNewCommand) {
                                String phoneNameStr = FileUtils.formatName(DeviceUtils.getBrand() + " " + DeviceUtils.getModel());
                                byte[] phoneNameBytes = phoneNameStr.getBytes();
                                if (phoneNameBytes.length > 16) {
                                    System.arraycopy(phoneNameBytes, 0, phoneName, 0, 16);
                                } else if (phoneNameBytes.length < 16) {
                                    byte[] numArray = new byte[16 - phoneNameBytes.length];
                                    for (int i = 0; i < numArray.length; i++) {
                                        numArray[i] = 0x00;
                                    }
                                    System.arraycopy(phoneNameBytes, 0, phoneName, 0, phoneNameBytes.length);
                                    System.arraycopy(numArray, 0, phoneName, phoneNameBytes.length, numArray.length);
                                } else {
                                    phoneName = phoneNameBytes;
                                }

                            }
                            // BASE64解码
                            byte[] certBinByte;
                            // Both branches decode the stored certificate from Base64 without line
                            // wrapping.
                            if (certBinStr.equals("")) {
                                certBinByte = Base64.decode(keyInfo.getKeyCert(), Base64.NO_WRAP);
                            } else {
                                certBinByte = Base64.decode(certBinStr, Base64.NO_WRAP);
                            }
                            // Converts the key from hex back to bytes; a newly generated key is 64
                            // hex characters, which gives 32 bytes.
                            byte[] aesKeyByte = FileUtils.hexToBytes(aesKeyStr);
                            if (!isNewCommand) {
                                // Older layout: name(16) | certificate | signature(72) | AES key;
                                // a 300-byte certificate with a 32-byte key gives 16+300+72+32 =
                                // 420 bytes.
                                byte[] temp = new byte[phoneName.length + certBinByte.length + macAdressIn.length + aesKeyByte.length];
                                System.arraycopy(phoneName, 0, temp, 0, phoneName.length);
                                System.arraycopy(certBinByte, 0, temp, phoneName.length, certBinByte.length);
                                System.arraycopy(macAdressIn, 0, temp, certBinByte.length + phoneName.length, macAdressIn.length);
                                System.arraycopy(aesKeyByte, 0, temp, certBinByte.length + macAdressIn.length + phoneName.length, aesKeyByte.length);

                                if (TApplication.getInstance().debugMode) {
                                    LogUtils.debug(TAG, "证书数据长度：" + certBinByte.length);
                                }
                                if (TApplication.getInstance().debugMode) {
                                    LogUtils.debug(TAG, "密钥长度：" + aesKeyByte.length);
                                }
                                bleComm.prepareSendData(193, temp);
                            } else {
                                // Newer layout: certificate | signature(72) | AES key, with no
                                // name field, so the same inputs give 404 bytes.
                                byte[] temp = new byte[certBinByte.length + macAdressIn.length + aesKeyByte.length];
                                System.arraycopy(certBinByte, 0, temp, 0, certBinByte.length);
                                System.arraycopy(macAdressIn, 0, temp, certBinByte.length, macAdressIn.length);
                                System.arraycopy(aesKeyByte, 0, temp, certBinByte.length + macAdressIn.length, aesKeyByte.length);

                                if (TApplication.getInstance().debugMode) {
                                    LogUtils.debug(TAG, "证书数据长度：" + certBinByte.length);
                                }
                                if (TApplication.getInstance().debugMode) {
                                    LogUtils.debug(TAG, "密钥长度：" + aesKeyByte.length);
                                }
                                bleComm.prepareSendData(193, temp);
                            }

                            // Tells the UI that the certificate bundle has been handed to CommBLE;
                            // the broadcast is not sent when the guard above skipped the reply.
                            Intent safe = new Intent("cn.quaravio.silk.ACTION_BOND_MOBILE_SEND_CERT");
                            sendBroadcast(safe);
                        }
                    }
                } else if (cmdType == 194) {
                    LogUtils.infoNoTag("onRecvCompleted command == mCommBle.BLE_CMD_REQ_BOND_RESULT !");
                    // The whole 194 payload becomes the result code; 0 is broadcast as completion
                    // with the bonded serial, and any other value is forwarded as the failure
                    // code.
                    int resultCode = BluetoothStateUtil.bytesToInt(data);
                    if (resultCode == 0) {  // 首次绑定成功
                        Intent broadCast = new Intent("cn.quaravio.silk.BOND_MOBILE_COMPLETE");
                        broadCast.putExtra("lockSn", bleComm.bondLockSn);
                        sendBroadcast(broadCast);
                    } else {


                        Intent broadCast = new Intent("cn.quaravio.silk.BOND_MOBILE_FAIL");
                        broadCast.putExtra("code", resultCode);
                        // 绑定失败返回错误码

                        sendBroadcast(broadCast);

                    }
                } else if (cmdType == 202) {
                    LogUtils.infoNoTag("onRecvCompleted command == mCommBle.BLE_CMD_REQ_UNLOCK !");
                    // Only the first two bytes of an unlock reply carry the result code; the
                    // remaining bytes are ignored.
                    byte[] resultdata = new byte[2];
                    System.arraycopy(data, 0, resultdata, 0, 2);
                    int resultCode = BluetoothStateUtil.bytesToInt(resultdata);

                    Intent broadCast = new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
                    broadCast.putExtra("lockSn", bleComm.bondLockSn);
                    broadCast.putExtra("code", resultCode);

                    sendBroadcast(broadCast);

                } else {
                    // Any other command is treated as a management response: the UI gets the raw
                    // data, then the next queued command gets a chance to go out.
                    LogUtils.info(TAG, "蓝牙接收门锁端发送指令：0x" + Integer.toHexString(cmdType));

                    // 通知UI层管理操作结果
                    sendManageResult(cmdType, 0, data, true);
                    // 检查有无待发送指令
                    processNextCommand();
                }
            }

            /**
             * 对数据进行签名
             */
            private byte[] encryptData(byte[] data) {
                byte[] encryptData;
                String alias = getSeedKey();
                // createKeyPair is tried only when no EC key exists under the alias; if creation
                // fails, the UI is told through sendSignFailed and null is returned.
                if (keyStore.hasKey(alias, "EC") || keyStore.createKeyPair(alias)) {
                    encryptData = keyStore.sign(alias, data);
                } else {

                    sendSignFailed("not support AndroidKeyStore create new keyPair", data);
                    return null;
                }
                return encryptData;
            }

            /**
             * 写出事务成功
             */
            @Override
            public void onSendCompleted(int cmdType, int offset, int count, long timeNow) {


                // 最后一帧发送完成
                LogUtils.debug(TAG, "发包完毕...");

                // 重置标志位
                bleComm.retCommBLe();
                // 检查有无待发送指令
                processNextCommand();
            }

            /**
             * 向门锁写出数据包
             */
            private boolean writeToLock(byte[] data) {
                // Starts false, so every early return below reports that the packet was not sent.
                boolean result = false;
                LogUtils.debug(TAG, "start input...");
                // Prefers the service registered on the current server, and falls back to the
                // cached gattService when the server returns null.
                BluetoothGattService mGattService = gattServer.getService(DeviceProfile.SILK_KEY_SERVICE);
                if (mGattService == null) {
                    if (gattService == null) {
                        LogUtils.warnNoTag("mGattServer.getService is null && mservice is null");
                        return false;
                    } else {
                        LogUtils.warnNoTag("mGattServer.getService is null but mservice not null");
                        mGattService = gattService;
                    }
                }
                // Outgoing packets travel as notifications on CHAR4, the read/notify
                // characteristic built in buildGattService.
                BluetoothGattCharacteristic characteristic = mGattService.getCharacteristic(DeviceProfile.SILK_KEY_CHAR4);
                if (characteristic == null) {
                    return false;
                }
                // The value must be set first, because notifyCharacteristicChanged sends the
                // characteristic's current value.
                characteristic.setValue(data);
                BluetoothDevice connectedDevice;
                LogUtils.debug(TAG, "list size: " + connectedDevices.size());
                // With no connected lock nothing is sent and false is returned.
                if (connectedDevices.size() == 0 || connectedDevices.size() == -1) {
                    LogUtils.debug(TAG, "write fail ..");
                } else {
                    // Sends to the most recently added device; the list holds no duplicates and is
                    // cleared on disconnect.
                    connectedDevice = connectedDevices.get(connectedDevices.size() - 1);
                    if (connectedDevice == null) {

                        LogUtils.debug(TAG, "write fail ..");
                        return false;
                    }
                    try {

                        // confirm=false sends a notification, not an indication, so the lock sends
                        // no acknowledgement.
                        result = gattServer.notifyCharacteristicChanged(connectedDevice, characteristic, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtils.debug(TAG, "写入结果：" + result);
                    // Once a device was found, true is returned even if
                    // notifyCharacteristicChanged returned false or threw; the logged value shows
                    // the real result.
                    result = true;
                }

                return result;
            }

            /**
             * 通知签名失败
             */
            private void sendSignFailed(String errMsg, byte[] data) {

                // The UI gets the received data in hex along with the failure reason on the
                // local-unlock result action.
                Intent i = new Intent("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
                i.putExtra("cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO", "接收数据：" + FileUtils.bytesToHex(data) + "\n签名失败..." + "\n失败原因:" + errMsg);
                sendBroadcast(i);
            }
        });
    }

    /**
     * 单门锁模式启动
     */
    public static void startWithLock(Context context, int bondMode, String lockSn) {
        // Mode 3 advertising puts lockSn into the advertised data; the start itself runs later on
        // the worker thread.
        Intent intent = buildServiceIntent(context, ACTION_START, bondMode, lockSn);
        context.startService(intent);
    }

    /**
     * 系统无锁模式启动
     */
    public static void startWithMode(Context context, int bondMode) {
        // Same as startWithLock but with the all-zero serial, for modes that do not advertise a
        // lock serial.
        Intent intent = buildServiceIntent(context, ACTION_START, bondMode, "000000000000");
        context.startService(intent);
    }

    /**
     * 发送管理模式指令
     */
    public static void sendCommand(Context context, int bondMode, int mCmd, byte[] mBytes) {

        // handleCommand queues the command only while advertising; otherwise the service stops
        // itself.
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_COMMAND);
        intent.putExtra(EXTRA_BOND_MODE, bondMode);
        intent.putExtra(EXTRA_P_MANAGE_CMD, mCmd);
        intent.putExtra(EXTRA_P_MANAGE_DATA, mBytes);
        context.startService(intent);
    }

    /**
     * mCmd goes under EXTRA_P_TIME_OUT_TASK, which handleTimeTask does not read; it reads
     * EXTRA_TIME_OUT, which this intent lacks, falls back to heartbeatPeriod and so restarts the
     * heartbeat timer.
     */
    public static void scheduleTimeTask(Context context, int bondMode, int mCmd) {


        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_TIME_TASK);
        intent.putExtra(EXTRA_P_TIME_OUT_TASK, mCmd);
        intent.putExtra(EXTRA_BOND_MODE, bondMode);
        context.startService(intent);
    }

    /**
     * Shared by the start helpers; handleIntent reads back the serial and the mode for
     * ACTION_START and ACTION_READVERT.
     */
    public static Intent buildServiceIntent(Context context, String action, int bondMode, String lockSn) {

        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CURRENT_LOCK, lockSn);
        intent.putExtra(EXTRA_BOND_MODE, bondMode);

        return intent;
    }

    /**
     * Halt mode stops advertising and then calls stopSelf for that start id.
     */
    public static void stop(Context context) {
        requestStop(context, true);
    }

    /**
     * With haltMode false only advertising stops and the service keeps running, which is how the
     * Bluetooth-off receiver uses it.
     */
    private static void requestStop(Context context, boolean haltMode) {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_HALT_MODE, haltMode);
        context.startService(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate() {
        super.onCreate();

        // Created here rather than at declaration, so it exists before any GATT callback or
        // handler touches it.
        connectedDevices = new SynchronizedArrayList<>();

        // Worker thread for all intent handling; the name is only a label.
        HandlerThread thread = new HandlerThread("B6306AE1-8D8A-408D-910C-B75C3F333C81");
        thread.start();
        // 初始化服务事务句柄线程
        if (TApplication.getInstance().debugMode) {
            LogUtils.warn(TAG, "服务事物处理线程被创建");
        }
        // getLooper waits until the thread has started and prepared its looper, so start() has to
        // come first.
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
        // 注册蓝牙状态监听
        stateReceiver.register();
        // 生成蓝牙唤醒广播意图
        restartPendingIntent = PendingIntent.getService(
                TApplication.getInstance(), 0, new Intent(
                        TApplication.getInstance(), BluetoothService.class)
                        .setAction(ACTION_RESTART), PendingIntent.FLAG_IMMUTABLE);
        // Uses the same request code 0 as the intent above but a different action, so Android
        // keeps the two PendingIntents apart; newer platform targets require an explicit
        // mutability flag such as FLAG_IMMUTABLE.
        restorePendingIntent = PendingIntent.getService(
                TApplication.getInstance(), 0, new Intent(
                        TApplication.getInstance(), BluetoothService.class)
                        .setAction(ACTION_RESTORE), PendingIntent.FLAG_IMMUTABLE);
        if (TApplication.getInstance().debugMode) {
            LogUtils.warn(TAG, "蓝牙服务创建");
        }

        // From Android O a background-started service must go to the foreground; notification
        // channels also exist only from that API level, so buildForegroundNotification runs only
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(888, buildForegroundNotification());
        }
    }

    private Notification buildForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not change its importance, so repeated
        // service creation is harmless.
        notificationManager.createNotificationChannel(new NotificationChannel("noticeChannelId", "普通通知", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext(), "noticeChannelId");

        builder.setContentTitle("示例应用正在运行").setSmallIcon(R.mipmap.ic_launcher);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        // cancelTimers covers only the heartbeat, so the one-shot timeout timer is cancelled
        // separately just below.
        cancelTimers();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (advertising) {
            stopAdvertisingSafely();
        }
        if (gattServer != null) {
            gattServer.clearServices();
            gattServer.close();
        }
        connectedDevices.clear();
        stateReceiver.unregister();
        // The looper quits last, so no queued intent runs after the GATT server is closed and the
        // receiver is gone.
        looper.quit();
        if (TApplication.getInstance().debugMode) {
            LogUtils.info(TAG, "蓝牙服务销毁");
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent, flags and start id travel in the message, and ServiceHandler passes them on
        // to handleIntent.
        Message msg = handler.obtainMessage();
        if (msg == null) {
            if (TApplication.getInstance().debugMode) {
                if (TApplication.getInstance().debugMode) {
                    LogUtils.warn(TAG, "msg 为空");
                }
            }
        }
        msg.arg1 = flags;
        msg.arg2 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
        // START_STICKY lets the system recreate a killed service with a null intent; handleIntent
        // treats that null as a request to resume advertising in the saved mode.
        if (intent == null) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, "调用 onStartCommand: 确认kill被杀掉回调 ");
            }
        }
        // 当服务被意外杀死时重建
        return START_STICKY;
    }

    /**
     * Every exception is caught and logged, so a failing action never kills the worker thread.
     */
    private void handleIntent(Intent intent, int flags, int startId) {

        try {
            if (intent != null) {
                String action = intent.getAction();
                if (ACTION_START.equals(action)) {
                    int bondMode = intent.getIntExtra(EXTRA_BOND_MODE, 0);
                    // The serial is replaced on every start, even when the service is already
                    // advertising in the same mode.
                    currentLockSn = intent.getStringExtra(EXTRA_CURRENT_LOCK);
                    LogUtils.info(TAG, "handleIntent locSn-->" + currentLockSn);
                    handleActionStart(bondMode);
                } else if (ACTION_READVERT.equals(action)) {
                    int bondMode = intent.getIntExtra(EXTRA_BOND_MODE, 0);
                    currentLockSn = intent.getStringExtra(EXTRA_CURRENT_LOCK);
                    LogUtils.info(TAG, "handleIntent readvert locSn-->" + currentLockSn);

                    restartAdvertising(bondMode);
                } else if (ACTION_STOP.equals(action)) {
                    // A missing extra counts as false, which only stops advertising.
                    Boolean haltMode = intent.getBooleanExtra(EXTRA_HALT_MODE, false);
                    handleStop(haltMode, startId);
                } else if (ACTION_RESTART.equals(action)) {
                    handleRestart();
                } else if (ACTION_RESTORE.equals(action)) {
                    handleRestore();
                } else if (ACTION_DESTROY_MODE.equals(action)) {
                    handleDestroyMode();
                } else if (ACTION_COMMAND.equals(action)) {
                    handleCommand(intent);
                } else if (ACTION_TIME_TASK.equals(action)) {
                    handleTimeTask(intent);
                } else if (ACTION_DESTROY_MODE.equals(action)) {
                    handleDestroyMode();
                } else if (ACTION_TIME_OUT_REMIND.equals(action)) {
                    handleTimeTask(intent);
                }
            } else {
                // Sticky restart: the mode comes from preferences (default 0) and currentLockSn
                // keeps its last value.
                int bondMode = PrefUtils.getInt("silk_app_adv_model_bond", 0);
                if (TApplication.getInstance().debugMode) {
                    LogUtils.warn(TAG, String.format("恢复%s广播", bondMode == 0 ? "绑定" : "开锁"));
                }
                handleActionStart(bondMode);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, e.toString());
        }
    }

    /**
     * 重启广播
     */
    private void restartAdvertising(int bondMode) {
        // 停止后启动广播
        try {
            // stopAdvertising throws IllegalStateException when the adapter is off; it is logged
            // and the restart is still tried.
            advertiser.stopAdvertising(advertiseCallback);
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, String.format("reAdvertising 蓝牙状态异常: %s", e.toString()));
        }
        // Starting again rebuilds the advertise data, so the encrypted timestamp and serial are
        // fresh; the advertiser is not re-initialised here.
        startAdvertising(bondMode);
    }

    /**
     * 首次启动
     */
    private void handleActionStart(int bondMode) {
        // Not advertising: a full Bluetooth setup runs, and advertising starts only if it
        // succeeds. Already advertising in the same mode: nothing happens. Different mode: it
        // re-advertises without setting up Bluetooth again.
        LogUtils.info(TAG, "handleActionStart--bondMode" + bondMode);
        if (!advertising) {
            if (initBluetooth()) {
                // 尚未广播，开启广播
                startAdvertising(bondMode);
            }
        } else {
            // 如果不是同一种广播，重启广播
            if (this.bondMode != bondMode) {
                stopAdvertisingSafely();
                startAdvertising(bondMode);
            }
        }
    }

    /**
     * 停止广播
     */
    private void handleStop(boolean haltMode, int startId) {

        // Safe to call twice; when not advertising only the halt step below runs.
        if (advertising) {
            stopAdvertisingSafely();
            LogUtils.info(TAG, "广播关闭。");
        }
        if (haltMode) {
            stopSelf(startId);
        }
    }

    /**
     * 重启广播
     */
    private void handleRestart() {
        // Only while advertising and with no lock connected; this re-advertises the same mode with
        // fresh data.
        if (advertising && !connected) {
            stopAdvertisingSafely();
            startAdvertising(this.bondMode);
        }
    }

    /**
     * 恢复广播
     */
    private void handleRestore() {
        // Bluetooth objects are dropped and rebuilt before advertising again in the last mode.
        if (!advertising) {
            reinitBluetooth();
            startAdvertising(bondMode);
        }
    }

    /**
     * 退出服务
     */
    private void handleDestroyMode() {
        stopSelf();
    }

    /**
     * 处理指令
     */
    private void handleCommand(Intent intent) {
        // Missing data becomes an empty array, so every queued UserCommand carries a payload.
        byte[] data = intent.getByteArrayExtra(EXTRA_P_MANAGE_DATA);
        int cmd = intent.getIntExtra(EXTRA_P_MANAGE_CMD, 0);
        if (data == null) {
            data = new byte[0];
        }
        // Commands are accepted only while advertising; otherwise the service stops itself.
        if (advertising) {
            queueCommand(cmd, data);
        } else {
            stopSelf();
        }
    }

    private void handleTimeTask(Intent intent) {

        // Without advertising there is nothing to supervise, so the service stops itself instead.
        if (advertising) {
            // Timeout reminders carry the tag from the lock record; intents without it default to
            // heartbeatPeriod.
            long outTimeTag = intent.getLongExtra(EXTRA_TIME_OUT, heartbeatPeriod);
            LogUtils.info(TAG, "超时标签：" + outTimeTag);
            // 重启定时器
            if (outTimeTag == shortTimeout) {
                // A tag of 10000 ms arms the 10 s one-shot timeout; any other value restarts the
                // 110 s heartbeat. Both paths cancel first, so only one heartbeat Timer exists.
                cancelTimers();
                scheduleTimeoutTask();
            } else {
                cancelTimers();
                startHeartbeatTimer();
            }
        } else {
            stopSelf();
        }
    }

    /**
     * 启动心跳检测
     */
    private void startHeartbeatTimer() {

        // Both objects are recreated after cancelTimers has nulled them; scheduling a task that is
        // already scheduled would throw IllegalStateException.
        if (heartbeatTask == null) {
            heartbeatTask = new HeartbeatTask();
        }
        if (heartbeatTimer == null) {
            heartbeatTimer = new Timer();
        }
        // Fixed-rate: the first check runs 110 s after scheduling and then every 110 s on the
        // Timer's own thread.
        heartbeatTimer.scheduleAtFixedRate(heartbeatTask,
                heartbeatPeriod, heartbeatPeriod);
    }

    /**
     * 初始化蓝牙事务
     */
    private boolean initBluetooth() {

        // The manager is cached, but the adapter and advertiser are fetched again each time; the
        // first missing piece returns false and leaves advertising off.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                if (TApplication.getInstance().debugMode) {
                    LogUtils.error(TAG, "BluetoothManager is null");
                }
                return false;
            }
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.error(TAG, "BluetoothAdapter is null");
            }
            return false;
        }

        // An advertiser cannot be obtained while Bluetooth is off, so this check comes before the
        // LE feature check.
        if (!bluetoothAdapter.isEnabled()) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.warn(TAG, "设备未开启蓝牙");
            }
            return false;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.warn(TAG, "设备不支持LE");
            }
            return false;
        }

        // Null when Bluetooth is off or the hardware cannot act as an LE peripheral.
        advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.error(TAG, "蓝牙未开启或特性不支持（BluetoothLeAdvertiser is null）");
            }
            return false;
        }
        // 开启GATT服务
        if (gattServer != null) {
            // The old server is closed before a new one is opened with the same callback, so
            // callbacks are never split across two servers.
            gattServer.close();
        }
        gattServer = bluetoothManager.openGattServer(this, gattServerCallback);
        if (gattServer == null) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.error(TAG, "BluetoothGattServer is null");
            }
            return false;
        }
        // 未添加GATT服务
        if (gattServer.getService(DeviceProfile.SILK_KEY_SERVICE) == null) {
            // 手机负责Peripheral
            gattService = buildGattService();
            // The service is added only when the newly opened server lacks it; gattService is
            // rebuilt at the same time so writeToLock's fallback matches it.
            if (!gattServer.addService(gattService)) {
                if (TApplication.getInstance().debugMode) {
                    LogUtils.error(TAG, "BluetoothGattServer.addService failed");
                }
                return false;
            }
        }
        LogUtils.info(TAG, "初始化配置创建成功...");
        return true;
    }

    /**
     * Called from several handlers; it needs an initialised advertiser.
     */
    private void startAdvertising(int bondMode) {
        if (TApplication.getInstance().debugMode) {
            String mode = "普通";
            if (bondMode == 0) {
                mode = "普通";
            } else if (bondMode == 1) {
                mode = "綁定";
            } else if (bondMode == 3) {
                mode = "管理";
            }
            LogUtils.debug(TAG, "开始启动" + mode + "广播");
        }
        // Saved before the request, because advertiseCallback reads bondMode when it reports
        // success.
        this.bondMode = bondMode;         // 保存当前广播模式
        // 开始广播
        advertiser.startAdvertising(
                buildAdvertiseSettings(),
                buildAdvertiseData(bondMode),
                advertiseCallback);
    }

    /**
     * Stops advertising and clears the flag even when the stop call throws.
     */
    private void stopAdvertisingSafely() {
        if (TApplication.getInstance().debugMode) {
            LogUtils.info(TAG, String.format("停止%s广播", bondMode == 1 ? "绑定" : "开锁"));
        }
        try {
            advertiser.stopAdvertising(advertiseCallback);
        } catch (IllegalStateException e) {
            LogUtils.error(TAG, String.format("蓝牙状态异常: %s", e.toString()));
        }
        // Cleared at once, while setting it true waits for advertiseCallback.
        advertising = false;
    }

    private void reinitBluetooth() {

        // Connected devices are dropped because the GATT server is reopened and old connections no
        // longer apply.
        connectedDevices.clear();
        if (advertiser != null) {
            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, String.format("重停%s广播", bondMode == 1 ? "绑定" : "开锁"));
            }
            try {
                advertiser.stopAdvertising(advertiseCallback);
            } catch (IllegalStateException e) {
                LogUtils.error(TAG, String.format("蓝牙状态异常: %s", e.toString()));
            }
            advertiser = null;
        }
        // Nulling the cached objects makes initBluetooth fetch a new manager, adapter and
        // advertiser; initBluetooth also closes the old GATT server.
        bluetoothAdapter = null;
        bluetoothManager = null;
        // 重新读取广播参数
        initBluetooth();
    }

    /**
     * 生成GATT服务
     */
    private BluetoothGattService buildGattService() {
        // The lock writes frames to CHAR1 (read/write), and the phone answers through
        // notifications on CHAR4 (read/notify).
        BluetoothGattService service = new BluetoothGattService(DeviceProfile.SILK_KEY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);

        // onCharacteristicWriteRequest does not check which characteristic was written; every
        // write goes to bleComm.
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(
                        DeviceProfile.SILK_KEY_CHAR1,
                        // 可读 + 可写
                        BluetoothGattCharacteristic.PROPERTY_READ
                                | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        // 读允许 + 写允许
                        BluetoothGattCharacteristic.PERMISSION_READ
                                | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(characteristic);
        characteristic =
                new BluetoothGattCharacteristic(
                        DeviceProfile.SILK_KEY_CHAR4,
                        BluetoothGattCharacteristic.PROPERTY_READ
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(characteristic);
        return service;
    }

    private AdvertiseSettings buildAdvertiseSettings() {
        // Low latency and high TX power make the phone easy to find; connectable is required for
        // the lock to open a GATT connection, and timeout 0 keeps advertising until it is stopped.
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                // 广播持续时间不限
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
    }

    private AdvertiseData buildAdvertiseData(int bondMode) {
        // An empty cert id is only logged; the advertised payload then holds just the timestamp or
        // serial.
        String certId = getCertId();
        if (certId.length() == 0) {
            LogUtils.error(TAG, "certId is empty");
        }

        // Computed in every mode; mode 3 uses the serial instead, and mode 2 returns an empty
        // string.
        String timestamp = encryptTimestamp(bondMode);
        String macAdress;
        // Payload as hex: cert id followed by the 12-digit serial in mode 3, otherwise cert id
        // followed by 32 hex characters of timestamp. An 8-hex cert id plus the timestamp gives 20
        // bytes of manufacturer data.
        if (bondMode == 3) {
            macAdress = certId + currentLockSn;
        } else {
            macAdress = certId + timestamp;
        }
        if (TApplication.getInstance().debugMode) {
            LogUtils.debug(TAG, "广播数据：" + macAdress);
        }


        // The device name is left out to save room, since everything must fit the 31-byte legacy
        // advertising packet; too much data ends in ADVERTISE_FAILED_DATA_TOO_LARGE.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(getManufacturerId(bondMode), FileUtils.hexToBytes(macAdress))
                .build();
        return advertiseData;
    }

    /**
     * Gives each mode its own manufacturer id; unknown modes share mode 0's id.
     */
    private int getManufacturerId(int bondMode) {
        int result;
        switch (bondMode) {
            case 1:
                result = 18433;
                break;
            case 2:
                result = 51201;
                break;
            case 3:
                result = 34817;
                break;
            case 0:
            default:
                result = 2049;
        }
        return result;
    }

    /**
     * 获取手机证书ID
     */
    private String getCertId() {
        // The cert id is stored per user, under a key that includes the user's unique id.
        String userUniqueId = PrefUtils.getString("user_unique_id");
        String lockId = PrefUtils.getString("phone_unlock_cert_id_" + userUniqueId);
        return lockId;
    }

    /**
     * 获取或生成AES密钥（密文加盐存储）
     */
    private String getOrCreateAesKey() {
        // The RSA alias is the seed repeated twice. Without that key, a new RSA pair and 32 random
        // bytes are made, and the key is returned as 64 hex characters and stored RSA-encrypted in
        // a per-seed file. Otherwise the file is read and decrypted.
        String result;// 如果密钥不存在，生成RSA密钥
        // The RSA key's presence is what decides between creating and loading; the file is never
        // checked, so both must stay in step.
        if (!keyStore.hasKey(getSeedKey() + getSeedKey(), "RSA")) {
            keyStore.createRsaKeyPair(getSeedKey() + getSeedKey());
            SecureRandom random = new SecureRandom();
            byte[] key = new byte[32];
            random.nextBytes(key);
            // AES密钥
            result = FileUtils.bytesToHex(key);
            if (TApplication.getInstance().debugMode) {
                LogUtils.debug(TAG, "新生成的Key长度:" + result.length());
            }
            byte[] data_encrypted = keyStore.rsaEncrypt(getSeedKey() + getSeedKey(), key);
            String data_encrypted_hex = FileUtils.bytesToHex(data_encrypted);
            FileUtils.writeFile(this, getSeedKey() + "rsa.txt", data_encrypted_hex);
            if (TApplication.getInstance().debugMode) {
                LogUtils.debug(TAG, "加密后的结果：" + data_encrypted_hex);
            }
        } else {
            String aesKeyEncrypt = FileUtils.readFile(this, getSeedKey() + "rsa.txt");
            if (TApplication.getInstance().debugMode) {
                LogUtils.debug(TAG, "获取密文数据：" + aesKeyEncrypt);
            }
            byte[] data_decrypted = keyStore.rsaDecrypt(getSeedKey() + getSeedKey(), aesKeyEncrypt);
            // A failed decryption yields an empty string, which callers read as "no key":
            // encryptTimestamp advertises no timestamp and the bond reply is skipped.
            if (data_decrypted != null) {
                result = FileUtils.bytesToHex(data_decrypted);
                if (TApplication.getInstance().debugMode) {
                    LogUtils.debug(TAG, "内存里AESKey长度:" + result.length());
                }
            } else {
                result = "";
            }

        }
        return result;
    }

    /**
     * 密钥存储种子
     */
    public String getSeedKey() {
        // Device id concatenated with user id; if either changes, keys stored under the old alias
        // are not found and new ones are created.
        return DeviceUtils.getDeviceId() + PrefUtils.getString("user_unique_id");
    }

    /**
     * 获取Epoch时间
     */
    private long getEpochTime() {
        // The pattern has no zone, so the reference date is read in the device's default time
        // zone; 0 is returned if parsing fails.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date dateStr = null;
        long date = 0;
        try {
            dateStr = mSimpleDateFormat.parse("2000-01-01 00:00:00");
            date = (Long) dateStr.getTime();
        } catch (Exception e) {
            LogUtils.error(TAG, e.toString());
            e.printStackTrace();
        }
        return date;
    }

    /**
     * 构造AES的IV向量
     */
    private byte[] buildAesIv(long time) {
        // Fixed 12-byte tail of the 16-byte block.
        byte[] henceforth = {
                (byte) 0x04, (byte) 0x05, (byte) 0x06, (byte) 0x07,
                (byte) 0x08, (byte) 0x09, (byte) 0x0A, (byte) 0x0B,
                (byte) 0x0C, (byte) 0x0D, (byte) 0x0E, (byte) 0x0F};

        byte[] secondPart = new byte[8];
        byte[] iv = new byte[16];
        // Stores the time little-endian: secondPart[k] = (time >>> 8k) & 0xff, so time 0x12345678
        // gives 78 56 34 12 00 00 00 00.
        for (int i = 0; i < 8; i++) {
            secondPart[7 - i] = (byte) ((time >>> ((secondPart.length - 1 - i) * 8)) & 0xff);
        }
        // Only the low four bytes of the time are used, followed by the 12 fixed bytes, for 16
        // bytes in all.
        System.arraycopy(secondPart, 0, iv, 0, 4);
        System.arraycopy(henceforth, 0, iv, 4, 12);
        return iv;
    }

    /**
     * 生成AES加密后的密文
     */
    private String encryptTimestamp(int bondMode) {
        // Mode 2 advertises no timestamp; every other mode gets 16 bytes derived from the current
        // time.
        String result = "";
        if (bondMode == 2) {
            result = "";
        } else {
            // 获取当前时间戳
            long currentTimeStamp = System.currentTimeMillis();
            long epochTime = getEpochTime();
            // Seconds since the reference date, truncated: a difference of 5,000,500 ms gives
            // 5000.
            long currentSeconds = (long) (currentTimeStamp - epochTime) / 1000;
            String aesKey = getOrCreateAesKey();

            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, "AES 明文长度：" + aesKey.length());
            }

            // 密钥不存在不进行操作
            if (aesKey.length() > 0) {
                // The time block is passed to aesEncrypt with the stored key, and the first 16
                // bytes of the output become 32 hex characters of advertised data.
                byte[] iv = buildAesIv(currentSeconds);
                String aesKeyStr = getOrCreateAesKey();
                byte[] encryData = keyStore.aesEncrypt(aesKeyStr, iv);
                byte[] secondPart = new byte[16];
                System.arraycopy(encryData, 0, secondPart, 0, 16);
                result = FileUtils.bytesToHex(secondPart);
            }
        }
        return result;
    }

    /**
     * 通知手机端配对连接
     */
    private void sendLockConnected() {
        // Reuses the unlock-status action; the code 24659 lets receivers tell a connection event
        // from an unlock result.
        Intent status = new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
        status.putExtra("lockSn", bleComm.bondLockSn);
        status.putExtra("code", 24659);

        sendBroadcast(status);

    }

    /**
     * 通知手机端配对断开
     */
    private void sendLockDisconnected() {
        // Same action as sendLockConnected, with 24660 marking the disconnection.
        Intent status = new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
        status.putExtra("lockSn", bleComm.bondLockSn);
        status.putExtra("code", 24660);


        sendBroadcast(status);

    }

    /**
     * 指令加入队列，没有数据帧正在发出时立即发出
     */
    private synchronized void queueCommand(int cmd, byte[] data) {
        // Synchronized with processNextCommand so the append and the dispatch attempt happen
        // together; it also runs from Timer threads.
        LogUtils.info(TAG, "用户操作指令：0x" + Integer.toHexString(cmd) + "加入队列");
        commandQueue.add(new UserCommand(cmd, data));
        processNextCommand();
    }

    /**
     * 发送指令队列中的下一条指令（门锁已连接，在发出中的数据帧的最后一包之后，不在接收门锁数据帧时）
     */
    private synchronized void processNextCommand() {
        // A command goes out only when the queue has one, a lock is connected, CommBLE has no
        // timer running and is not receiving. At most one command per call; the rest wait for
        // onSendCompleted, a management response or a reconnect.
        if (!commandQueue.isEmpty() && !connectedDevices.isEmpty() && bleComm.timerTask == null && bleComm.commState != CommBLE.COMM_STATE_RECV) {
            UserCommand command = commandQueue.get(0);
            LogUtils.info(TAG, "用户操作指令：0x" + Integer.toHexString(command.getCmd()));
            bleComm.prepareSendData(command.getCmd(), command.getData());
            // Removed only after prepareSendData returns, so if that throws the command stays at
            // the head of the queue.
            commandQueue.remove(0);
        }
    }

    /**
     * 通知UI层管理模式操作结果
     */
    private void sendManageResult(int cmdType, int resultCode, byte[] data, boolean response) {
        // The UI gets the command, the result code, the raw data and the response flag on one
        // action.
        Intent broadcast = new Intent("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT");
        broadcast.putExtra(EXTRA_P_MANAGE_CMD, cmdType);
        broadcast.putExtra("cn.quaravio.silk.P_MANAGE_RESULT", resultCode);
        broadcast.putExtra(EXTRA_P_MANAGE_DATA, data);
        broadcast.putExtra("cn.quaravio.silk.P_MANAGE_RESPONSE", response);
        sendBroadcast(broadcast);

    }

    /**
     * 取消所有定时器
     */
    private void cancelTimers() {
        // Only the heartbeat is cancelled here; the one-shot timeout timer is left running.
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
        heartbeatTimer = null;
        heartbeatTask = null;
    }

    private void scheduleTimeoutTask() {

        // Any pending one-shot is replaced, so at most one 10 s timeout is armed.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = new Timer();
        timeoutTask = new TimeoutTask();
        timeoutTimer.schedule(timeoutTask, shortTimeout);
    }

    /**
     * 处理门锁设备短时超时退出
     */
    private void handleTimeoutExit() {
        // Runs on a Timer thread. Command 31 is queued only when advertising, the queue is empty
        // and a lock is connected; the 114 result is broadcast in any case.
        if (advertising && commandQueue.isEmpty() && !connectedDevices.isEmpty()) {
            LogUtils.info(TAG, "检测到超时，请求退出管理模式。--  0x" + Integer.toHexString(31));
            byte[] data = new byte[0];
            queueCommand(31, data);

        }
        sendManageResult(114, 0, buildPacket(3248), true);
    }

    /**
     * 检查心跳超时
     */
    private void checkHeartbeatTimeout() {

        // The check is skipped while commands are pending or no lock is connected.
        if (advertising && commandQueue.isEmpty() && !connectedDevices.isEmpty()) {

            TimeOutTask lockTask = LockTaskStore.getTask(PrefUtils.getString(PREF_MANAGE_LOCK_SN));

            if (lockTask != null) {
                // A record already in the short phase goes straight to the exit path.
                if (lockTask.getTime_out_tag() == shortTimeout) {
                    // 退出交互模式
                    handleTimeoutExit();

                } else {
                    // lcd_utime is the last recorded heartbeat time in epoch milliseconds.
                    long mLockHearTime = lockTask.getLcd_utime();
                    long timeDiff = System.currentTimeMillis() - mLockHearTime;

                    if (TApplication.getInstance().debugMode) {
                        LogUtils.info(TAG, "获取超时时间差：" + timeDiff);
                    }


                    // For a record touched 120,000 ms ago: 120000 > 110000, so the short-timeout
                    // phase starts; at 60,000 ms the heartbeat command is sent instead.
                    if (timeDiff > heartbeatPeriod) {

                        // The record is switched to the short tag and saved, then a reminder goes
                        // to the handler: handleTimeTask sees 10000, arms the 10 s timeout, and
                        // TimeoutTask then runs handleTimeoutExit.
                        sendManageResult(116, 0, buildPacket(117), true);
                        lockTask.setTime_out_tag(shortTimeout);
                        long mTs = System.currentTimeMillis();
                        lockTask.setLcd_utime(mTs);
                        LockTaskStore.saveTask(lockTask);
                        handler.sendMessage(buildTimeOutMessage(lockTask));
                    } else {
                        // Within the period, the record time is refreshed and command 135 is
                        // queued with an empty payload.
                        byte[] data = new byte[0];
                        long mTs = System.currentTimeMillis();
                        lockTask.setLcd_utime(mTs);
                        LockTaskStore.saveTask(lockTask);
                        if (bleComm != null) {
                            queueCommand(135, data);
                        }
                    }
                }
            }


        }
    }

    /**
     * 创建超时message
     */
    private Message buildTimeOutMessage(TimeOutTask lockTask) {
        // Imitates an onStartCommand message: handleIntent reads only the action and the tag, and
        // arg1/arg2 stay 0.
        Message msg = new Message();
        Intent i = new Intent();

        i.setAction(ACTION_TIME_OUT_REMIND);
        i.putExtra(EXTRA_TIME_OUT, lockTask.getTime_out_tag());

        msg.obj = i;
        return msg;
    }

    /**
     * A 2-byte payload built by BluetoothStateUtil, used as the data of synthetic management
     * results.
     */
    private byte[] buildPacket(int errorCode) {
        return BluetoothStateUtil.intToBytes(errorCode, 2);
    }


    /**
     * Runs on the heartbeat Timer's thread, not the handler thread; that is why queueCommand and
     * processNextCommand are synchronized.
     */
    class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, "心跳检测...");
            }
            checkHeartbeatTimeout();
        }
    }

    /**
     * Fires once, 10 s after scheduleTimeoutTask.
     */
    class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            TimeOutTask lockTask = LockTaskStore.getTask(PrefUtils.getString(PREF_MANAGE_LOCK_SN));
            if (lockTask != null) {
                LogUtils.info(TAG, "获取时间特征值：" + lockTask.getTime_out_tag());
                // In the short phase it exits management mode; any other tag is posted back and
                // handleTimeTask restarts the heartbeat.
                if (lockTask.getTime_out_tag() == shortTimeout) {
                    handleTimeoutExit();
                } else {
                    handler.sendMessage(buildTimeOutMessage(lockTask));
                }
            }
        }
    }

    /**
     * 蓝牙硬件状态监听
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        /**
         * Registered in onCreate and unregistered in onDestroy; unregistering a receiver that is
         * not registered throws IllegalArgumentException.
         */
        public void register() {
            IntentFilter stateFilter = new IntentFilter();
            stateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(this, stateFilter);
        }

        public void unregister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (TApplication.getInstance().debugMode) {
                LogUtils.debug(TAG, "收到系统广播：" + intent.getAction());
            }
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // Defaults to 0 when the extra is missing, which matches no handled state and ends
                // in the default branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    // 蓝牙断开
                    case BluetoothAdapter.STATE_OFF:
                        if (TApplication.getInstance().debugMode) {

                            LogUtils.debug(TAG, "Bluetooth state: STATE_OFF");
                        }
                        break;

                    // 正在关闭蓝牙
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // While Bluetooth turns off, advertising stops but the service keeps
                        // running (halt mode false).
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.debug(TAG, "Bluetooth state: STATE_TURNING_OFF");
                        }
                        // 系统关闭时要终止服务
                        requestStop(context, false);
                        break;
                    // 蓝牙开启
                    case BluetoothAdapter.STATE_ON:
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.debug(TAG, "Bluetooth state: STATE_ON");
                        }
                        // Restarts in the saved mode with the last serial, and only when the
                        // user's quickOpen preference is true.
                        int currentMode = PrefUtils.getInt("silk_app_adv_model_bond", 0);
                        LogUtils.debug(TAG, "模式：" + currentMode);
                        boolean doOpen = PrefUtils.getBoolean(PrefUtils.getString("user_unique_id") + "quickOpen");
                        if (doOpen) {
                            // Goes through startService like any caller, so the restart is queued
                            // on the worker thread.
                            startWithLock(context, currentMode, currentLockSn);
                        }
                        break;

                    // 正在开启蓝牙
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.debug(TAG, "Bluetooth state: STATE_TURNING_ON");
                        }
                        break;
                    default:
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.debug(TAG, String.format("Bluetooth unknown state: %d", state));
                        }
                }
            }
        }
    }


    /**
     * Bound to the worker looper; it turns each message back into a handleIntent call.
     */
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is always an Intent or null here, since onStartCommand and
            // buildTimeOutMessage are the only senders.
            BluetoothService.this.handleIntent(
                    (Intent) msg.obj, msg.arg1, msg.arg2);
        }
    }

    private AdvertiseCallback advertiseCallback = new AdvertiseCallback() {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            // The flag becomes true only here and on ALREADY_STARTED; other failures leave it
            // false, so a later start intent sets up Bluetooth and tries again.
            advertising = true;
            String message = "普通";
            if (bondMode == 3) {
                message = "管理";
            } else if (bondMode == 0) {
                message = "普通";
            } else if (bondMode == 1) {
                message = "绑定";
            }
            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, message + "广播开启成功");
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            switch (errorCode) {
                case ADVERTISE_FAILED_DATA_TOO_LARGE:
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.error(TAG, String.format(
                                "广播开启失败: data too large (%d)", errorCode));
                    }
                    break;
                case ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.error(TAG, String.format(
                                "广播开启失败: too many advertisers (%d)", errorCode));
                    }
                    break;
                case ADVERTISE_FAILED_ALREADY_STARTED:
                    // The advertiser reports this set is already running, so the flag is made to
                    // match.
                    advertising = true;
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.warn(TAG, String.format(
                                "广播开启失败: already started (%d)", errorCode));
                    }
                    break;
                case ADVERTISE_FAILED_INTERNAL_ERROR:
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.error(TAG, String.format(
                                "广播开启失败: internal error (%d)", errorCode));
                    }
                    break;
                case ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.error(TAG, String.format(
                                "广播开启失败: feature unsupported (%d)", errorCode));
                    }
                    break;
                default:
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.error(TAG, String.format("广播开启失败: unknown error (%d)", errorCode));
                    }
            }
        }
    };

    /**
     * 12 hours in milliseconds: 1000*60*60*12 = 43,200,000, which fits in an int.
     */
    private final int restartInterval = 1000 * 60 * 60 * 12;
    /**
     * 5 seconds in milliseconds.
     */
    private final int retryDelay = 5000;

    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {


            // Connection changes are serialized on the static monitor, separate from the service's
            // own monitor used by the synchronized queue methods.
            synchronized (BluetoothService.LOCK) {

                super.onConnectionStateChange(device, status, newState);
                LogUtils.infoNoTag("mGattServerCallback onConnectionStateChange type -> " + device.getType() + ", name -> " + device.getName());


                // Devices whose type is DEVICE_TYPE_LE are ignored on both connect and disconnect.
                if (newState == BluetoothProfile.STATE_CONNECTED && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    // A duplicate connect for the same device is ignored, so the list holds each
                    // device once.
                    if (!connectedDevices.contains(device)) {
                        LogUtils.infoNoTag("onConnectionStateChange mConnectedDevices.size() -> " + connectedDevices.size());

                        connectedDevices.add(device);
                        LogUtils.infoNoTag("onConnectionStateChange  2222 mConnectedDevices.size() -> " + connectedDevices.size());

                        LogUtils.infoNoTag("onConnectionStateChange   mConnectedDevices    -> " + System.identityHashCode(connectedDevices));
                        connected = true;
                        // Records the lock's address, then tells the UI and tries to send any
                        // command queued while it was away.
                        PrefUtils.saveDeviceAddress(device.getAddress());
                        sendLockConnected();
                        // 门锁重新连接后发出等待中的指令
                        processNextCommand();
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.info(TAG, String.format("设备连接：%s", device.getAddress()));
                        }

                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && (device.getType() != BluetoothDevice.DEVICE_TYPE_LE)) {

                    // On disconnect the whole list is cleared and CommBLE is reset, so a
                    // half-received or half-sent frame is dropped.
                    if (connectedDevices.size() != 0 && connectedDevices.contains(device)) {
                        if (TApplication.getInstance().debugMode) {
                            LogUtils.info(TAG, String.format("设备连接断开：%s", device.getAddress()));
                        }
                        connectedDevices.clear();
                        connected = false;
                        // 清除缓存的数据
                        bleComm.retCommBLe();
                        sendLockDisconnected();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {

            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);


            // CHAR1 returns its current value from offset 0; CHAR4 always returns
            // DeviceProfile.bytesFromInt(32); any other characteristic gets GATT_FAILURE with no
            // data.
            if (DeviceProfile.SILK_KEY_CHAR1.equals(characteristic.getUuid())) {


                if (TApplication.getInstance().debugMode) {
                    LogUtils.info(TAG, "读取目标值：CHAR1");
                }
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
            } else if (DeviceProfile.SILK_KEY_CHAR4.equals(characteristic.getUuid())) {
                if (TApplication.getInstance().debugMode) {
                    LogUtils.info(TAG, "读取目标值：CHAR4");
                }
                byte[] mBatteryStatus = DeviceProfile.bytesFromInt(32);
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0,
                        mBatteryStatus);

            } else {
                // 不被允许
                if (TApplication.getInstance().debugMode) {
                    LogUtils.info(TAG, "接收订阅回调：");
                }
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);

            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite,
                                                 boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic,
                    preparedWrite, responseNeeded, offset, value);
            // The response echoes the offset and value and goes out before parsing, so the lock's
            // write completes even if recvBlePkg throws.
            if (responseNeeded) {
                gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                        offset, value);
            }
            // 将接收到的数据交给命令处理器
            if (device != null) {
                try {
                    if (TApplication.getInstance().debugMode) {
                        LogUtils.info(TAG, "门锁：" + device.getAddress() + "  发送数据长度：" + value.length + " == 接收数据明文：" + FileUtils.bytesToHex(value));
                    }
                    // The full value goes to CommBLE, which reassembles frames and calls
                    // onRecvCompleted or onRecvError; any exception is printed and swallowed.
                    bleComm.recvBlePkg(value, value.length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            // Only logs; packet pacing is left to CommBLE and does not wait for this callback.
            super.onNotificationSent(device, status);
            if (TApplication.getInstance().debugMode) {
                LogUtils.info(TAG, String.format("已通知设备：%s， 状态：%d", device.getAddress(), status));
            }
        }
    };


}
