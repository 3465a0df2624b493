/*
 * Runs an Android background service that advertises over BLE, hosts a GATT server and exchanges
 * framed commands with a lock. Static helpers wrap each request in an Intent. onStartCommand posts
 * it to ServiceHandler, so handleIntent and the start, stop, restart, restore and command handlers
 * run one at a time on a single HandlerThread. Writes from the lock go from mGattServerCallback
 * into mCommBle, whose callback answers key-ID, signing and authorization requests and forwards
 * results to BluetoothManager. Replies leave as notifications on SILK_KEY_CHAR4, and user commands
 * wait in bleWorkTasks until checkNextCmd sends them; createAdvertiseDataNew sets mUseKeyType,
 * which the later signing step reads.
 */
package cn.quaravio.silk.ble.service;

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
import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.R;
import cn.quaravio.silk.ble.bean.BLEWorkTask;
import cn.quaravio.silk.ble.ble.CommBLE;
import cn.quaravio.silk.ble.chiper.CommEncryption;
import cn.quaravio.silk.ble.profile.DeviceProfile;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.DeviceParameter;
import cn.quaravio.silk.ble.utils.SilkUtil;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.utils.SynchronizedArrayList;
import cn.quaravio.silk.cipher.DoeUtils;
import cn.quaravio.silk.manage.BluetoothManager;

import com.sense.data.api.bean.RetSignResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 蓝牙服务，负责BLE广播、GATT服务以及与门锁之间的数据收发
 */
public class BluetoothService extends Service {

    public static final String TAG = "BluetoothService";

    // GATT服务回调的同步锁
    private static byte[] syncGattServerCallbackLock = new byte[0];

    // 广播
    private static final String ACTION_START = "cn.quaravio.silk.service.action.START";
    private static final String ACTION_STOP = "cn.quaravio.silk.service.action.STOP";
    private static final String ACTION_COMMAND = "cn.quaravio.silk.service.action.COMMAND";
    private static final String ACTION_TIME_TASK = "cn.quaravio.silk.service.action.TIME_TASK";
    private static final String ACTION_TIME_OUT_REMIND = "cn.quaravio.silk.service.action.TIME_OUT_REMIND";
    private static final String ACTION_RE_ADVERT = "cn.quaravio.silk.service.action.READVERT";
    private static final String ACTION_RESTART = "cn.quaravio.silk.service.action.RESTART";
    private static final String ACTION_RESTORE = "cn.quaravio.silk.service.action.RESTORE";
    private static final String ACTION_DESTROY_MODE = "cn.quaravio.silk.service.extra.DESTORY_MODE";
    /**
     * Extra keys read by handleIntent; when absent, EXTRA_BOND_MODE and EXTRA_USE_KEY_TYPE read as
     * 0, EXTRA_HALT_MODE as false and EXTRA_CURRENT_LOCK as null.
     */
    private static final String EXTRA_BOND_MODE = "cn.quaravio.silk.service.extra.BOND_MODE";
    private static final String EXTRA_CURRENT_LOCK = "cn.quaravio.silk.service.extra.CURRENT_LOCK";
    private static final String EXTRA_HALT_MODE = "cn.quaravio.silk.service.extra.HALT_MODE";
    private static final String EXTRA_USE_KEY_TYPE = "cn.quaravio.silk.service.extra.EXTRA_USE_KEY_TYPE";

    // 配置
    private static final int BLE_ADVERTISING_BOND_MODE_NORMAL = 0;
    /**
     * These modes choose the manufacturer flag, the payload and mUseKeyType in
     * createAdvertiseDataNew; a value with no case there gets the same empty payload and 0x801
     * flag as NORMAL.
     */
    private static final int BLE_ADVERTISING_BOND_MODE_BIND_T7 = 1;
    private static final int BLE_ADVERTISING_BOND_MODE_UNLOCK = 2;
    private static final int BLE_ADVERTISING_BOND_MODE_BIND_E5 = 3; //绑定时拿CKey, 生SKey
    private static final int BLE_ADVERTISING_BOND_MODE_BIND_E5_WITH_OUT_SERVER = 4; //绑定时不拿CKey, 生SKey
    private static final int BLE_ADVERTISING_BOND_MODE_BIND_S6 = 5; //绑定时不生SKey

    /**
     * Both are built in onCreate; when fired, they deliver ACTION_RESTART or ACTION_RESTORE back
     * to onStartCommand.
     */
    private PendingIntent mRestartIntent;
    private PendingIntent mRestoreIntent;

    // Core
    private android.bluetooth.BluetoothManager mManager; // 最顶层的管理类
    /**
     * doInit sets mAdapter, mGattServer and mLeAdvertiser, and the receiver sets them back to null
     * on STATE_OFF, so the next start through doInit rebuilds them.
     */
    private BluetoothAdapter mAdapter; // 蓝牙适配器
    private BluetoothGattServer mGattServer; // 蓝牙GATT服务
    /**
     * Holds the lock devices seen on this GATT server; notifyConnectedDevices sends to the last
     * entry only, and a disconnect of any listed device clears the whole list.
     */
    private SynchronizedArrayList<BluetoothDevice> mConnectedDevices;  // 当前连接的设备列表
    private BluetoothGattCharacteristic characterNotify; // 携带数据的特征值
    private BluetoothLeAdvertiser mLeAdvertiser; // 蓝牙广播类
    // 配置
    private volatile int inBondMode; // 当前广播模式
    /**
     * 0 selects the keystore ECC path and the "phone_unlock_cert_id_" certificate, 1 the AES path
     * with the "phone_unlock_doe_cert_id_" certificate; createAdvertiseDataNew writes it, and the
     * challenge handler in onRecvCompleted reads it.
     */
    private volatile int mUseKeyType;   //使用的密钥类型
    /**
     * Set true only in mAdvertiseCallback (on success or "already started") and false in doStop,
     * so it stays false until the asynchronous start callback arrives.
     */
    private volatile boolean isAdvertising; // 广播状态位，标记当前是否为广播状态
    /**
     * Set by onConnectionStateChange on the GATT binder thread and read on the handler thread,
     * hence volatile; handleActionCmdWithBle drops commands and handleActionRestart skips
     * restarting while it reflects the current link.
     */
    private volatile boolean isConnected; // 连接状态位，标记当前是否连接
    // 时间
    private final int UPDATE_DELAY_NORMAL = 43200000;
    /**
     * 43200000 ms is 12 hours; 5000 ms is 5 seconds.
     */
    private final int UPDATE_DELAY_RETRY = 5000;
    // 消息
    private CommEncryption commEncryption = new CommEncryption();
    // Queued on the main thread and taken on the Bluetooth binder thread, both under the service's lock.
    private ArrayList<BLEWorkTask> bleWorkTasks = new ArrayList<>();
    // 线程
    private volatile Looper mServiceLooper;
    /**
     * Both are assigned in onCreate before any onStartCommand can run; onDestroy quits the looper
     * to end the thread.
     */
    private volatile ServiceHandler mServiceHandler;
    // 蓝牙收发包模块
    final CommBLE mCommBle;
    // 锁序列号
    private String lockSn = "000000000000";
    //蓝牙状态改变监视器
    private BluetoothLeBroadcastReceiver mLeBroadcastReceiver = new BluetoothLeBroadcastReceiver();

    /**
     * 启动服务并开始广播
     */
    public static void startAdvertising(Context context, int mode, String lockSerial, int useKyType) {
        // Like every static helper here, this only builds an Intent and calls startService, so it
        // returns before advertising starts; the work runs later on the handler thread.
        Intent intent = getAdvIntent(context, ACTION_START, mode, lockSerial, useKyType);
        context.startService(intent);
    }

    public static void startAdvertising(Context context, int mode, int useKyType) {
        // Uses the same default serial that lockSn starts with, for modes whose payload does not
        // need a specific lock.
        Intent intent = getAdvIntent(context, ACTION_START, mode, "000000000000", useKyType);
        context.startService(intent);
    }

    public static void reAdvertising(Context context, int mode, String lockSerial, int useKyType) {
        // ACTION_RE_ADVERT stops the current advertisement and starts a new one without running
        // doInit, so the service must already be initialised.
        Intent intent = getAdvIntent(context, ACTION_RE_ADVERT, mode, lockSerial, useKyType);
        context.startService(intent);
    }


    /**
     * The command code and payload go under the P_MANAGE_* extras; the handler drops the command
     * and stops the service when no lock is connected, and otherwise sends it now or queues it.
     */
    public static void startCommunication(Context context, int mode, int cmd, byte[] datas) {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_COMMAND);
        intent.putExtra(EXTRA_BOND_MODE, mode);
        intent.putExtra("cn.quaravio.silk.P_MANAGE_CMD", cmd);
        intent.putExtra("cn.quaravio.silk.P_MANAGE_DATA", datas);
        context.startService(intent);
    }

    /**
     * Public so callers can reuse the same Intent layout; the lock serial, mode and key type
     * travel as extras that handleIntent reads back.
     */
    public static Intent getAdvIntent(Context context, String action, int mode, String lockSerial, int useKyType) {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_CURRENT_LOCK, lockSerial);
        intent.putExtra(EXTRA_BOND_MODE, mode);
        intent.putExtra(EXTRA_USE_KEY_TYPE, useKyType);
        return intent;
    }

    public static void stopAdvertising(Context context) {
        // Stops advertising but keeps the service alive, because EXTRA_HALT_MODE is false.
        stopAdvertising(context, false);
    }

    public static void stopNormalServer(Context context) {
        // Leads to handleActionDestroy, which calls stopSelf; the GATT and receiver cleanup then
        // happens in onDestroy.
        stopServer(context);
    }

    private static void stopServer(Context context) {
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_DESTROY_MODE);
        context.startService(intent);
    }

    public static void stopAdvertising(Context context, boolean isExitApp) {
        // With isExitApp true, handleActionStop also stops the service, but only when it was
        // advertising at that moment.
        Intent intent = new Intent(context, BluetoothService.class);
        intent.setAction(ACTION_STOP);
        intent.putExtra(EXTRA_HALT_MODE, isExitApp);
        context.startService(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only as a started service; returning null refuses binding.
        return null;
    }

    /**
     * 蓝牙模块操作回调方法
     */
    public BluetoothService() {
        // mCommBle is built here with a callback that links the packet layer to this service:
        // received frames arrive in onRecvCompleted, outgoing packets leave through
        // onSendSinglePkg, and each finished send starts the next queued command.
        mCommBle = new CommBLE(this, new CommBLE.CommBLECallback() {

            @Override
            public boolean onSendSinglePkg(byte[] data) {
                // The boolean tells CommBLE whether the packet could be handed to the GATT server;
                // see notifyConnectedDevices for when it is false.
                return notifyConnectedDevices(data);
            }

            @Override
            public void onSendCompleted(int flag, int cmd, int bufLen, long sendTime) {
                AppLog.LOG_D(TAG, "发包完毕...");
                // mCommBle.retCommBLe() runs before checkNextCmd, so the next queued command is
                // prepared only after the finished transfer has been handed back to CommBLE.
                mCommBle.retCommBLe();
                checkNextCmd();
            }

            @Override
            public void onPrepareSendCompleted(int cmd) {
                // notifyEnabled is set before sendData so that the packets of a prepared frame can
                // go out through onSendSinglePkg.
                mCommBle.notifyEnabled = true;
                mCommBle.sendData();
            }

            @Override
            public void onRecvCompleted(int cmd, byte[] arg) {
                // Key-ID request: the certificate ID for key type 1 is converted from hex to bytes
                // and sent under command 174, whatever mUseKeyType currently is.
                if (cmd == mCommBle.BLE_CMD_USER_KEY_ID_REQ) {
                    AppLog.LOG_I("onRecvCompleted 门锁请求用户密钥ID!");
                    // 获取密钥ID
                    String certId = getUserCertId(1);
                    AppLog.LOG_D(TAG, "onRecvCompleted BLE_CMD_USER_KEY_ID_REQ certId : " + certId);
                    byte[] idBuffer = Stringutils.hex2Byte(certId);
                    mCommBle.prepareSendData(174, idBuffer);
                } else if (cmd == mCommBle.BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM) {
                    AppLog.LOG_I("onRecvCompleted 门锁请求蓝牙开锁数据!");
                    //发送本地开锁请求
                    Intent mayBeUnlockBoardcast = new Intent("cn.quaravio.silk.MAYBE_UNLOCK_ACTION");
                    sendBroadcast(mayBeUnlockBoardcast);

                    // mUseKeyType was set when the advertisement was built, so the lock's
                    // challenge is answered with the key that the advertised certificate ID
                    // belongs to.
                    int keyType = mUseKeyType;
                    AppLog.LOG_I(TAG, "onRecvCompleted BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM keyType : " + keyType);
                    byte[] random8 = new byte[8];
                    // The first 8 bytes of arg are the challenge; an arg shorter than 8 bytes
                    // makes arraycopy throw.
                    System.arraycopy(arg, 0, random8, 0, 8);
                    AppLog.LOG_D(TAG, "onRecvCompleted BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM random8 : " + Stringutils.byte2Hex(random8));
                    byte[] bleAuthData = null;
                    // Key type 1 reply is the certificate ID bytes followed by the AES-encrypted
                    // challenge; for example, a 16-hex-character ID (8 bytes) plus a 16-byte
                    // ciphertext gives a 24-byte reply.
                    if (keyType == 1) {
                        String certId = getUserCertId(keyType);
                        AppLog.LOG_I(TAG, "onRecvCompleted BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM certId : " + certId);
                        if (!TextUtils.isEmpty(certId)) {
                            byte[] certIdBuffer = Stringutils.hex2Byte(certId);
                            // The AES key is looked up by the key pair name (device ID plus user
                            // ID) and the key type.
                            String aseSignKey = commEncryption.getLocalAesKey(getKeyPairName(), keyType, getApplicationContext());
                            byte[] encryptedRandom = commEncryption.encryptDataWithAES2(aseSignKey, random8, mCommBle.context);
                            if (encryptedRandom != null) {
                                bleAuthData = new byte[certIdBuffer.length + encryptedRandom.length];
                                System.arraycopy(certIdBuffer, 0, bleAuthData, 0, certIdBuffer.length);
                                System.arraycopy(encryptedRandom, 0, bleAuthData, certIdBuffer.length, encryptedRandom.length);
                            } else {
                                String errBuff = "onRecvCompleted BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM buffer is null！";
                                AppLog.LOG_E(TAG, errBuff);
                            }
                        } else {
                            String errBuff = "onRecvCompleted BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM certId is null！";
                            AppLog.LOG_E(TAG, errBuff);
                        }
                    } else {
                        // Any key type other than 1 goes to signDataServer, which picks ECC or the
                        // DoeUtils signer.
                        bleAuthData = signDataServer(random8, keyType);
                    }
                    // On a null result nothing is sent, so the lock gets no reply to its
                    // challenge.
                    if (bleAuthData == null) {
                        AppLog.LOG_W(TAG, "签名失败...");
                        return;
                    }
                    // A successful signature or AES reply goes back under command 199.
                    mCommBle.prepareSendData(199, bleAuthData);
                } else if (cmd == 192) {
                    AppLog.LOG_I(TAG, "onRecvCompleted 门锁请求授权数据! inBondMode->" + inBondMode);
                    if (inBondMode == BLE_ADVERTISING_BOND_MODE_NORMAL) return;
                    byte[] aesKeyData = BluetoothManager.getBluetoothManagerInstance().getBleAuthKeyData(arg, mUseKeyType);
                    mCommBle.prepareSendData(193, aesKeyData);
                    AppLog.LOG_D(TAG, "发送授权数据：" + Stringutils.byte2Hex(arg));
                    BluetoothManager.getBluetoothManagerInstance().onReceiveMsg(cmd, arg);
                } else if (cmd == mCommBle.BLE_CMD_REQ_BOND_RESULT) {
                    AppLog.LOG_I("onRecvCompleted command == mCommBle.BLE_CMD_REQ_BOND_RESULT !");
                    // The bond result is decoded only for logging; BluetoothManager gets the raw
                    // bytes.
                    int ret = SilkUtil.Byte2Int(arg);
                    AppLog.LOG_I("onRecvCompleted command == mCommBle.BLE_CMD_REQ_BOND_RESULT ret -> " + ret);
                    BluetoothManager.getBluetoothManagerInstance().onReceiveMsg(cmd, arg);
                } else if (cmd == mCommBle.BLE_CMD_REQ_UNLOCK) {
                    AppLog.LOG_I("onRecvCompleted command == mCommBle.BLE_CMD_REQ_UNLOCK !");
                    // The first two bytes are read as the unlock status code for the log; arg must
                    // hold at least 2 bytes or arraycopy throws.
                    byte[] status = new byte[2];
                    System.arraycopy(arg, 0, status, 0, 2);
                    int statusInt = SilkUtil.Byte2Int(status);
                    AppLog.LOG_I("onRecvCompleted command == mCommBle.BLE_CMD_REQ_UNLOCK code -> " + statusInt);
                    BluetoothManager.getBluetoothManagerInstance().onReceiveMsg(cmd, arg);
                } else {
                    // No reply is sent on this path, so onSendCompleted will not fire to drain the
                    // queue; calling checkNextCmd here starts the next waiting user command.
                    AppLog.LOG_I(TAG, "蓝牙接收门锁端发送指令：0x" + Integer.toHexString(cmd));
                    BluetoothManager.getBluetoothManagerInstance().onReceiveMsg(cmd, arg);
                    checkNextCmd();
                }
            }

            @Override
            public void onRecvError(int cmd, int errorCode) {
                // A failed signing request gets no broadcast; a failure on any other command, 192
                // included, broadcasts BOND_MOBILE_FAIL carrying the error code.
                if (cmd == mCommBle.BLE_CMD_REQ_GET_SIGN_WITHOUT_CONFIRM) {
                    // 开锁签名请求出错时不发送通知
                } else if (cmd == 192) {
                    Intent msgIntent = new Intent("cn.quaravio.silk.BOND_MOBILE_FAIL");
                    msgIntent.putExtra("code", errorCode);
                    sendBroadcast(msgIntent);
                } else {
                    Intent msgIntent = new Intent("cn.quaravio.silk.BOND_MOBILE_FAIL");
                    msgIntent.putExtra("code", errorCode);
                    sendBroadcast(msgIntent);
                }
            }

            // Puts one packet into SILK_KEY_CHAR4 and notifies the last listed device with confirm
            // set to false. It returns false only when the service, the characteristic or a device
            // is missing; a failed or throwing notify is logged but still returns true, so CommBLE
            // keeps going.
            private boolean notifyConnectedDevices(byte[] data) { // 发小包
                AppLog.LOG_D(TAG, "start input...");
                BluetoothGattService gattService = mGattServer.getService(DeviceProfile.SILK_KEY_SERVICE);
                if (gattService == null) {
                    AppLog.LOG_E("notifyConnectedDevices service is err!");
                    return false;
                } else {
                    BluetoothGattCharacteristic charac = gattService.getCharacteristic(DeviceProfile.SILK_KEY_CHAR4);
                    if (charac == null) {
                        return false;
                    }
                    charac.setValue(data);
                    AppLog.LOG_D(TAG, "list size: " + mConnectedDevices.size());
                    if (mConnectedDevices.size() == 0 || mConnectedDevices.size() == -1) {
                        AppLog.LOG_E(TAG, "write fail ..");
                        return false;
                    } else {
                        // onCharacteristicWriteRequest appends the writer on every write, so the
                        // last entry is the device that most recently wrote to the server.
                        BluetoothDevice lastDevice = mConnectedDevices.get(mConnectedDevices.size() - 1);
                        //Notification
                        if (lastDevice == null) {
                            AppLog.LOG_E(TAG, "write fail ..");
                            return false;
                        }
                        boolean status = false;
                        try {
                            status = mGattServer.notifyCharacteristicChanged(lastDevice, charac, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!status) {
                            AppLog.LOG_E(TAG, "写入结果：" + status);
                        } else {
                            AppLog.LOG_D(TAG, "写入结果：" + status);
                        }
                        return true;
                    }
                }
            }

            /**
             * 蓝牙签名数据
             */
            private byte[] signDataServer(byte[] random8, int keyType) {
                // Key type 0 signs the challenge with the EC key stored under getKeyPairName and
                // returns null if that alias is absent; any other type asks DoeUtils to sign and
                // returns null on a non-zero return code.
                byte[] signData;
                if (keyType == 0) {
                    String myKeyName = getKeyPairName();
                    AppLog.LOG_I("signDataServer MYKeyName -> " + myKeyName);
                    boolean isFlag = commEncryption.checkExistAliasKeyStore(myKeyName, "EC");
                    if (!isFlag) return null;
                    signData = commEncryption.signWithEcc(myKeyName, random8);
                } else {
                    RetSignResult retSignResult = new RetSignResult();
                    int ret = DoeUtils.eccSignData(random8, retSignResult);
                    AppLog.LOG_I(TAG, "signDataServer retSignResult.sign : " + retSignResult.sign);
                    if (ret != 0) {
                        AppLog.LOG_E(TAG, "签名失败... retCode : " + ret);
                        return null;
                    } else {
                        // DoeUtils returns the signature as Base64 text; NO_WRAP decoding turns it
                        // into the raw bytes sent to the lock.
                        signData = Base64.decode(retSignResult.sign, Base64.NO_WRAP);
                    }
                }
                return signData;
            }

            /***
             * 通知界面签名失败
             */
            private void notifyUIkeyPairCreateError(String errorLog, byte[] arg) {
                // Builds a readable message with the received bytes in hex and the failure reason,
                // and broadcasts it under the LOCAL_UNLOCK action with the RESULT_INFO extra.
                Intent intent = new Intent("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
                String result = "接收数据：" + Stringutils.byte2Hex(arg) + "\n签名失败...\n失败原因:" + errorLog;
                intent.putExtra("cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO", result);
                sendBroadcast(intent);
            }
        });
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before the GATT server exists, so the callbacks never see a null list.
        mConnectedDevices = new SynchronizedArrayList<BluetoothDevice>();
        // 启动一个HandlerThread
        HandlerThread thread = new HandlerThread("B6306AE1-8D8A-408D-910C-B75C3F333C81");
        // Intent handling moves to this thread, so onStartCommand returns at once and commands run
        // strictly in arrival order.
        thread.start();
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_W(TAG, "服务事物处理线程被创建");
        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
        //监听蓝牙状态
        mLeBroadcastReceiver.open();
        //创建重启、恢复用的PendingIntent
        if (Build.VERSION.SDK_INT >= 31) {
            // Both use request code 0 but differ in action, so Android keeps them as two separate
            // PendingIntents; FLAG_IMMUTABLE is set on every SDK level.
            mRestartIntent = PendingIntent.getService(MainApplication.getInstance(), 0, new Intent(MainApplication.getInstance(), BluetoothService.class).setAction(ACTION_RESTART), PendingIntent.FLAG_IMMUTABLE);
            mRestoreIntent = PendingIntent.getService(MainApplication.getInstance(), 0, new Intent(MainApplication.getInstance(), BluetoothService.class).setAction(ACTION_RESTORE), PendingIntent.FLAG_IMMUTABLE);
        } else {
            mRestartIntent = PendingIntent.getService(MainApplication.getInstance(), 0, new Intent(MainApplication.getInstance(), BluetoothService.class).setAction(ACTION_RESTART), PendingIntent.FLAG_IMMUTABLE);
            mRestoreIntent = PendingIntent.getService(MainApplication.getInstance(), 0, new Intent(MainApplication.getInstance(), BluetoothService.class).setAction(ACTION_RESTORE), PendingIntent.FLAG_IMMUTABLE);
        }
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_W(TAG, "蓝牙服务创建");
    }

    /**
     * 构建前台服务通知
     */
    private Notification getNotification() {
        // On Android 8 and later, a notification needs a channel that exists first; calling
        // createNotificationChannel again with the same ID does not create a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("noticeChannelId", "普通通知", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            return new Notification.Builder(getApplicationContext())
                    .setChannelId("noticeChannelId")
                    .setContentTitle(getString(R.string.app_name) + "正在运行")
                    .setSmallIcon(R.mipmap.ic_launcher_isenselink)
                    .build();
        } else {
            return new Notification.Builder(getApplicationContext())
                    .setContentTitle(getString(R.string.app_name) + "正在运行")
                    .setSmallIcon(R.mipmap.ic_launcher_isenselink)
                    .build();
        }
    }

    @Override
    public void onDestroy() {
        // Advertising is stopped first, then the GATT server is cleared and closed, and the
        // receiver is unregistered before the handler thread is quit.
        if (isAdvertising) {
            doStop();
        }
        if (mGattServer != null) {
            mGattServer.clearServices();
            mGattServer.close();
        }
        mConnectedDevices.clear();
        //注销监听
        mLeBroadcastReceiver.close();
        // 停止线程
        mServiceLooper.quit();
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_I(TAG, "蓝牙服务销毁");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The flags, the start ID and the Intent ride in the Message; the Intent can be null when
        // the system restarts the sticky service, and handleIntent then only logs it.
        Message msg = mServiceHandler.obtainMessage();
        if (msg == null) {
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_W(TAG, "msg 为空");
        }
        msg.arg1 = flags;
        msg.arg2 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        if (intent == null) {
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_I(TAG, "调用 onStartCommand: 确认kill被杀掉回调 ");
        }
        //提供START_STICKY属性，系统会重试机制, 并且不保持Intent的状态, 在service是从系统服务进程崩溃 or 对应的apk是被杀掉导致的。
        return START_STICKY;
    }

    /**
     * Runs on the ServiceHandler thread and dispatches on the action string; unknown actions are
     * ignored, and any exception is caught and logged so the thread keeps taking messages.
     */
    private void handleIntent(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                final String action = intent.getAction();
                if (ACTION_START.equals(action)) {
                    int mode = intent.getIntExtra(EXTRA_BOND_MODE, BLE_ADVERTISING_BOND_MODE_NORMAL);
                    int useKeyType = intent.getIntExtra(EXTRA_USE_KEY_TYPE, 0);
                    // lockSn becomes null when the sender left out EXTRA_CURRENT_LOCK; the E5
                    // payload then concatenates it as text.
                    lockSn = intent.getStringExtra(EXTRA_CURRENT_LOCK);
                    AppLog.LOG_I(TAG, "handleIntent locSn-->" + lockSn);
                    handleActionStart(mode, useKeyType);
                } else if (ACTION_RE_ADVERT.equals(action)) {
                    int mode = intent.getIntExtra(EXTRA_BOND_MODE, BLE_ADVERTISING_BOND_MODE_NORMAL);
                    int useKeyType = intent.getIntExtra(EXTRA_USE_KEY_TYPE, 0);
                    lockSn = intent.getStringExtra(EXTRA_CURRENT_LOCK);
                    AppLog.LOG_I(TAG, "handleIntent readvert locSn-->" + lockSn);
                    reAdvertising(mode, useKeyType);
                } else if (ACTION_STOP.equals(action)) {
                    // Defaults to false, so a plain stop keeps the service running.
                    boolean isExitApp = intent.getBooleanExtra(EXTRA_HALT_MODE, false);
                    handleActionStop(isExitApp);
                } else if (ACTION_RESTART.equals(action)) {
                    handleActionRestart();
                } else if (ACTION_RESTORE.equals(action)) {
                    handleActionRestore();
                } else if (ACTION_DESTROY_MODE.equals(action)) {
                    handleActionDestroy();
                } else if (ACTION_COMMAND.equals(action)) {
                    handleActionCmdWithBle(intent);
                }else if (ACTION_DESTROY_MODE.equals(action)) {
                    handleActionDestroy();
                }
            } else {
                AppLog.LOG_E("handleIntent intent is null！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E(TAG, e.toString());
        }
    }

    /**
     * 停止广播重发广播
     */
    private void reAdvertising(int mode, int useKeyType) {
        // An IllegalStateException from stopping is logged and the new start is still attempted;
        // isAdvertising is not changed here.
        try {
            mLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        } catch (IllegalStateException e) {
            AppLog.LOG_E(TAG, String.format("reAdvertising 蓝牙状态异常: %s", e.toString()));
        }
        doStart(mode, useKeyType);
    }

    /**
     * 开始广播
     */
    private void handleActionStart(int mode, int useKeyType) {
        AppLog.LOG_I(TAG, "handleActionStart--bondMode" + mode + ", useKeyType :" + useKeyType);
        // NORMAL mode is refused here, so the normal advertisement can start only through restart,
        // restore or re-advertise, which pass the stored or given mode straight to doStart.
        if (mode == BLE_ADVERTISING_BOND_MODE_NORMAL) return; // 无效参数
        // 如果已在工作，则先停止工作后再重启；
        if (isAdvertising) {
            doStop();
            doStart(mode, useKeyType);
        } else {
            // 如果尚未工作，则执行初始化并开始广播
            if (doInit()) doStart(mode, useKeyType);
        }
    }

    /**
     * Nothing happens when not advertising, so an exit request in that state does not stop the
     * service.
     */
    private void handleActionStop(boolean isExitApp) {
        if (isAdvertising) {
            doStop();
            if (isExitApp) {
                stopSelf();
            }
            AppLog.LOG_I(TAG, "广播关闭。");
        }
    }

    private void handleActionRestart() {
        // Restarts only a running advertisement with no lock connected, reusing the stored
        // inBondMode and mUseKeyType.
        if (isAdvertising && !isConnected) {
            doStop();
            doStart(inBondMode, mUseKeyType);
        }
    }

    private void handleActionRestore() {
        // Only when not advertising: doReset drops the advertiser, adapter and manager handles and
        // runs doInit again, then the stored mode is started.
        if (!isAdvertising) {
            doReset();
            doStart(inBondMode, mUseKeyType);
        }
    }

    /**
     * stopSelf ends the service, and onDestroy then releases the GATT server, the receiver and the
     * thread.
     */
    private void handleActionDestroy() {
        stopSelf();
    }


    /**
     * Synchronized on the service, like checkNextCmd, so adding to the queue here and taking from
     * it on the GATT callback path never overlap.
     */
    private synchronized void handleActionCmdWithBle(Intent intent) {
        byte[] bytes = intent.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA");
        int cmd = intent.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", 0);
        // A missing payload is sent as an empty array rather than null.
        byte[] datas = bytes == null ? new byte[0] : bytes;
        // Without a connected lock the command is dropped and the service stopped.
        if (!isConnected) {
            stopSelf();
            return;
        }
        // A command goes out at once only when the queue is empty and mCommBle.commState is -1;
        // otherwise it is appended, keeping first-in-first-out order so a new command never
        // overtakes waiting ones.
        if (bleWorkTasks.isEmpty()) {
            //无任务需要处理;
            if (mCommBle.commState == -1) {
                AppLog.LOG_I(TAG, "用户操作指令：0x" + Integer.toHexString(cmd));
                mCommBle.prepareSendData(cmd, datas);
            } else {
                AppLog.LOG_I(TAG, "用户操作指令：0x" + Integer.toHexString(cmd) + "加入队列");
                bleWorkTasks.add(new BLEWorkTask(cmd, datas));
            }
        } else {
            bleWorkTasks.add(new BLEWorkTask(cmd, datas));
        }

    }

    /**
     * 初始化
     */
    private boolean doInit() {
        // Checks run in order and stop at the first failure: manager, adapter, Bluetooth switched
        // on, LE support, advertiser, GATT server, service registration.
        if (mManager == null) {
            mManager = (android.bluetooth.BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mManager == null) {
                if (MainApplication.getInstance().DEBUG)
                    AppLog.LOG_E(TAG, "BluetoothManager is null");
                return false;
            }
        }
        mAdapter = mManager.getAdapter();
        if (mAdapter == null) {
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_E(TAG, "BluetoothAdapter is null");
            return false;
        }
        if (!mAdapter.isEnabled()) {
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_W(TAG, "设备未开启蓝牙");
            return false;
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            AppLog.LOG_W(TAG, "设备不支持LE");
            return false;
        }

        mLeAdvertiser = mAdapter.getBluetoothLeAdvertiser();
        if (mLeAdvertiser == null) {
            AppLog.LOG_E(TAG, "蓝牙未开启或特性不支持（BluetoothLeAdvertiser is null）");
            return false;
        }

        // An existing GATT server is reused; it is opened again only after the receiver has set it
        // to null on STATE_OFF.
        if (mGattServer == null) {
            mGattServer = mManager.openGattServer(this, mGattServerCallback);
            if (mGattServer == null) {
                AppLog.LOG_E(TAG, "BluetoothGattServer is null");
                return false;
            }
        }

        // Clearing first keeps a repeated doInit from registering the SILK_KEY service twice on
        // the same server.
        mGattServer.clearServices();
        BluetoothGattService gattService = createService();
        if (!mGattServer.addService(gattService)) {
            AppLog.LOG_E(TAG, "BluetoothGattServer.addService failed");
            return false;
        } else {
            AppLog.LOG_I(TAG, "初始化配置创建成功...");
        }
        return true;
    }

    /**
     * 开始广播，AdvertiseData广播数据结构，用户广播内容的封装
     */
    private void doStart(int mode, int useKeyType) {
        // modeStr only labels the log line; modes 4 and 5 share the "普通" label.
        String modeStr = "";
        if (mode == BLE_ADVERTISING_BOND_MODE_NORMAL) {
            modeStr = "普通广播（S6 静默开锁）";
        } else if (mode == BLE_ADVERTISING_BOND_MODE_BIND_T7) {
            modeStr = "S6/T7 门锁绑定";
        } else if (mode == BLE_ADVERTISING_BOND_MODE_UNLOCK) {
            modeStr = "S6/T7/E5/K5R 蓝牙开锁";
        } else if (mode == BLE_ADVERTISING_BOND_MODE_BIND_E5) {
            modeStr = "E5 系列门锁绑定";
        } else {
            modeStr = "普通";
        }
        AppLog.LOG_I(TAG, "开始启动" + modeStr + "广播");
        // 将参数保存到全局变量，供回调读取使用
        inBondMode = mode;
        try {
            // Any exception, including one from building the payload, is caught and logged, and
            // isAdvertising then stays false.
            mLeAdvertiser.startAdvertising(createAdvertiseSettings(),
                    createAdvertiseDataNew(mode, useKeyType), mAdvertiseCallback);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E(TAG, "doStart e : " + e.toString());
        }
    }

    private void doStop() {
        // The log names the binding advertisement only for BIND_T7; every other mode is logged as
        // unlocking.
        AppLog.LOG_I(TAG, String.format("停止%s广播", (inBondMode == BLE_ADVERTISING_BOND_MODE_BIND_T7) ? "绑定" : "开锁"));
        try {
            mLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        } catch (IllegalStateException e) {
            AppLog.LOG_E(TAG, String.format("蓝牙状态异常: %s", e.toString()));
        }
        // Cleared right away without waiting for a callback, since stopAdvertising reports nothing
        // back.
        isAdvertising = false;
    }

    /* 重置蓝牙广播参数 */
    private void doReset() {
        // Unlike doInit alone, this also empties the connection list and drops the advertiser,
        // adapter and manager, so doInit fetches them again; the GATT server is kept.
        AppLog.LOG_I("doReset");
        // 先清空连接设备的数组
        mConnectedDevices.clear();
        // 再重置广播数据参数
        if (mLeAdvertiser != null) {
            AppLog.LOG_I(TAG, String.format("重停%s广播", (inBondMode == BLE_ADVERTISING_BOND_MODE_BIND_T7) ? "绑定" : "开锁"));
            try {
                mLeAdvertiser.stopAdvertising(mAdvertiseCallback);
            } catch (IllegalStateException e) {
                AppLog.LOG_E(TAG, String.format("蓝牙状态异常: %s", e.toString()));
            }
            mLeAdvertiser = null;
        }
        mAdapter = null;
        mManager = null;
        // 再进行初始化
        doInit();
    }

    /**
     * BluetoothLeAdvertiser回调类
     */
    private final AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        // Receives the result of every startAdvertising call made by doStart and reAdvertising.
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            isAdvertising = true;
            String mode = "";
            if (inBondMode == BLE_ADVERTISING_BOND_MODE_NORMAL) {
                mode = "普通广播（S6 静默开锁）";
            } else if (inBondMode == BLE_ADVERTISING_BOND_MODE_BIND_T7) {
                mode = "S6/T7 门锁绑定";
            } else if (inBondMode == BLE_ADVERTISING_BOND_MODE_UNLOCK) {
                mode = "S6/T7/E5/K5R 蓝牙开锁";
            } else if (inBondMode == BLE_ADVERTISING_BOND_MODE_BIND_E5) {
                mode = "E5 系列门锁绑定";
            } else {
                mode = "普通";
            }
            AppLog.LOG_I(TAG, mode + "广播开启成功");
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            String errorDescription;
            switch (errorCode) {
                case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                    errorDescription = "data too large";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                    errorDescription = "too many advertisers";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                    errorDescription = "already started";
                    // "Already started" means an advertisement is running, so the flag is set as
                    // if the start had succeeded.
                    isAdvertising = true;
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                    errorDescription = "internal error";
                    break;
                case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                    errorDescription = "feature unsupported";
                    break;
                default:
                    errorDescription = "unknown error";
            }
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                AppLog.LOG_W(TAG, String.format("广播开启失败: %s (%d)", errorDescription, errorCode));
            } else {
                AppLog.LOG_E(TAG, String.format("广播开启失败: %s (%d)", errorDescription, errorCode));
            }
        }
    };

    /**
     * BluetoothGattServer回调类
     */
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {

        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState) {
            // The static lock serialises connection changes that arrive on the binder thread; it
            // guards only this callback.
            synchronized (syncGattServerCallbackLock) {
                super.onConnectionStateChange(device, status, newState);
                AppLog.LOG_I("mGattServerCallback onConnectionStateChange type -> " + device.getType()
                        + ", name -> " + device.getName() + ", newState -> " + newState);
                // Only devices whose type is not DEVICE_TYPE_LE are tracked; a device already in
                // the list causes no second broadcast.
                if ((newState == BluetoothGatt.STATE_CONNECTED) && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    if (!mConnectedDevices.contains(device)) {
                        AppLog.LOG_I("onConnectionStateChange mConnectedDevices.size() -> " + mConnectedDevices.size());
                        mConnectedDevices.add(device);
                        AppLog.LOG_I("onConnectionStateChange  2222 mConnectedDevices.size() -> " + mConnectedDevices.size());
                        AppLog.LOG_I("onConnectionStateChange   mConnectedDevices    -> " + System.identityHashCode(mConnectedDevices));
                        isConnected = true;
                        sendConnectedBroadcast();
                        AppLog.LOG_I(TAG, String.format("设备连接：%s", device.getAddress()));
                        BluetoothManager.getBluetoothManagerInstance().setConnected(isConnected);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    // With an empty list there is nothing to tear down, so no disconnect broadcast
                    // is sent.
                    if (mConnectedDevices.size() == 0) return;
                    if (mConnectedDevices.contains(device)) {
                        AppLog.LOG_I(TAG, String.format("设备连接断开：%s", device.getAddress()));
                        // The whole list is cleared, not just this device, and retCommBLe resets
                        // the packet layer so a half-finished transfer does not carry over to the
                        // next connection.
                        mConnectedDevices.clear();
                        isConnected = false;
                        mCommBle.retCommBLe();
                        sendDisconnectedBroadcast();
                        BluetoothManager.getBluetoothManagerInstance().setConnected(isConnected);
                    }
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            // Logs the result of the addService call made in doInit.
            AppLog.LOG_I(TAG, "BluetoothService onServiceAdded status -> " + status);
            if (null != service) {
                AppLog.LOG_I(TAG, "BluetoothService onServiceAdded service.uuid -> " + service.getUuid().toString());
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            AppLog.LOG_I(TAG, "读取目标值：characteristic.getUuid() : " + characteristic.getUuid().toString());
            // CHAR1 reads return the characteristic's stored value; CHAR4 reads return
            // DeviceProfile.bytesFromInt(0x20).
            if (DeviceProfile.SILK_KEY_CHAR1.equals(characteristic.getUuid())) {
                if (MainApplication.getInstance().DEBUG)
                    AppLog.LOG_I(TAG, "读取目标值：CHAR1");
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, characteristic.getValue());
            } else if (DeviceProfile.SILK_KEY_CHAR4.equals(characteristic.getUuid())) {
                if (MainApplication.getInstance().DEBUG)
                    AppLog.LOG_I(TAG, "读取目标值：CHAR4");
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, DeviceProfile.bytesFromInt(0x20));
            } else {
                // 响应订阅设备特征值返回处理
                if (MainApplication.getInstance().DEBUG)
                    AppLog.LOG_I(TAG, "接收订阅回调：");
                // Reads of any other characteristic are answered with status 0x101 and no value.
                mGattServer.sendResponse(device, requestId, 0x101, 0, null);
            }
        }

        @Override
        public void onCharacteristicWriteRequest(final BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, final byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            // When the lock asks for a response, the received bytes are echoed back with
            // GATT_SUCCESS before the packet is processed.
            if (responseNeeded) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
            }
            if (device != null) {
                try {
                    // Appended on every write with no contains check, so the list can hold one
                    // device many times; the newest writer is always last, which is the device
                    // notifyConnectedDevices targets.
                    mConnectedDevices.add(device);
                    if (MainApplication.getInstance().DEBUG)
                        AppLog.LOG_I(TAG, "门锁：" + device.getAddress() + "  发送数据长度：" + value.length + " == 接收数据明文：" + Stringutils.byte2Hex(value));
                    // Hands the raw packet to CommBLE, which calls onRecvCompleted or onRecvError
                    // once a whole frame is in.
                    mCommBle.recvBlePkg(value, value.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.LOG_E(TAG, "onCharacteristicWriteRequest e : " + e.toString());
                }
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_I(TAG, String.format("已通知设备：%s， 状态：%d", device.getAddress(), status));
        }
    };

    /**
     * 创建发送监听的蓝牙服务，包括发送、设置发送的特征值
     */
    private BluetoothGattService createService() {
        // CHAR1 takes writes and reads; CHAR4 adds notify and write-without-response and is the
        // characteristic notifyConnectedDevices sends on.
        BluetoothGattService service = new BluetoothGattService(DeviceProfile.SILK_KEY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(DeviceProfile.SILK_KEY_CHAR1,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(writeCharacteristic);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(DeviceProfile.SILK_KEY_CHAR4,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notifyCharacteristic);
        return service;
    }

    /**
     * 设置广播属性集合，广播模式，发射功率，超时时间，是否可连接
     */
    private AdvertiseSettings createAdvertiseSettings() {
        AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
        // Low latency and high power make the advertisement easy to find; a timeout of 0 means it
        // runs until stopped, and it must be connectable for the lock to open a GATT link.
        settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
        settingsBuilder.setConnectable(true);
        settingsBuilder.setTimeout(0);
        settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
        return settingsBuilder.build();
    }

    /**
     * @return 密钥数量
     * 2：表示既有USER证书也有DEV证书
     * 1：表示只有USER证书
     */
    private int getKeyCount() {
        // Returns 2 when the "phone_unlock_cert_id_" entry for the current user is non-empty, else
        // 1; getUserCertId(0) reads that same entry.
        int keyCount = 1;
        String userId = Config.getUserInfoStringValue("user_unique_id");
        String putId = Config.getUserInfoStringValue("phone_unlock_cert_id_" + userId);
        if (!TextUtils.isEmpty(putId)) keyCount = 2;
        return keyCount;
    }

    /**
     * Builds the manufacturer data for a mode and, as a side effect, sets mUseKeyType except in
     * NORMAL and unknown modes, where it keeps its previous value; the payload is a hex
     * certificate ID, plus the lock serial for the E5 modes.
     */
    private AdvertiseData createAdvertiseDataNew(int bondMode, int useKeyType) {
        AppLog.LOG_I(TAG, "createAdvertiseDataNew bondMode : " + bondMode);
        AppLog.LOG_I(TAG, "createAdvertiseDataNew useKeyType : " + useKeyType);
        int keyCount = getKeyCount();
        AppLog.LOG_I(TAG, "createAdvertiseDataNew keyCount : " + keyCount);
        String devKeyCertId = getUserCertId(0);
        String usrKeyCertId = getUserCertId(1);
        AppLog.LOG_I(TAG, "createAdvertiseDataNew devKeyCertId : " + devKeyCertId);
        AppLog.LOG_I(TAG, "createAdvertiseDataNew usrKeyCertId : " + usrKeyCertId);
        String strData = "";
        // flag is passed as the manufacturer ID of the manufacturer-data field, so it sets how the
        // advertisement is labelled.
        int flag = 0x4801;
        switch (bondMode) {
            case BLE_ADVERTISING_BOND_MODE_NORMAL: {
                strData = "";
                flag = 0x801;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_BIND_T7: {
                strData = usrKeyCertId;
                flag = 0x4801;
                // T7 binding always uses key type 1, whatever useKeyType the caller asked for.
                mUseKeyType = 1;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_UNLOCK: {
                // Unlock mode is the only case that follows the caller's useKeyType: 1 picks the
                // user certificate, any other value picks the device certificate and key type 0.
                if(useKeyType == 1){
                    strData = usrKeyCertId;
                    mUseKeyType = 1;
                }else{
                    strData = devKeyCertId;
                    mUseKeyType = 0;
                }
                flag = 0xC801;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_BIND_E5:
            case BLE_ADVERTISING_BOND_MODE_BIND_E5_WITH_OUT_SERVER: {
                // For example, a 24-hex-character certificate ID (12 bytes) plus the
                // 12-hex-character serial gives an 18-byte payload, well inside the 24-byte
                // buffer.
                strData = usrKeyCertId + lockSn;
                flag = 0x8801;
                mUseKeyType = 1;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_BIND_S6: {
                // S6 binding uses the user certificate when only one key exists; with two keys it
                // uses the device certificate, flag 0x6801 and key type 0.
                if (keyCount == 1) {
                    strData = usrKeyCertId;
                    flag = 0x4801;
                    mUseKeyType = 1;
                } else {
                    strData = devKeyCertId;
                    flag = 0x6801;
                    mUseKeyType = 0;
                }
                break;
            }
            default:
                strData = "";
                flag = 0x801;
                break;
        }
        AppLog.LOG_I(TAG, "createAdvertiseDataNew mUseKeyType : " + mUseKeyType);
        AppLog.LOG_I(TAG, "createAdvertiseDataNew advFlag : " + flag);
        // The hex string becomes bytes copied into a zero-filled 24-byte buffer, so shorter data
        // is padded with zeros; data over 24 bytes makes arraycopy throw, and doStart's catch then
        // logs it.
        byte[] strDatas = Stringutils.hex2Byte(strData);
        byte[] advDatas = new byte[24];
        // java:System.arraycopy(src, srcPos, dest, destPos, length)
        // c/c++:memcpy(dest, src, length:多少字节)
        System.arraycopy(strDatas, 0, advDatas, 0, strDatas.length);
        AppLog.LOG_I(TAG, "广播数据：" + Stringutils.byte2Hex(advDatas));
        return new AdvertiseData.Builder().setIncludeDeviceName(false)
                .addManufacturerData(flag, advDatas).build();
    }

    /**
     * 创建广播数据
     *
     * @param mode       配置广播模式
     */
    @Deprecated
    private AdvertiseData createAdvertiseDataByKeyCount(int mode, int useKeyType) {
        // Older variant: T7 binding also depends on the key count, and E5 binding with two keys
        // chooses the certificate by lock serial and mode.
        AppLog.LOG_I(TAG, "createAdvertiseData bondMode : " + mode);
        AppLog.LOG_I(TAG, "createAdvertiseData useKeyType : " + useKeyType);
        int keyCount = getKeyCount();
        AppLog.LOG_I(TAG, "createAdvertiseData keyCount : " + keyCount);
        String devKeyCertId = getUserCertId(0);
        String usrKeyCertId = getUserCertId(1);
        AppLog.LOG_I(TAG, "createAdvertiseData devKeyCertId : " + devKeyCertId);
        AppLog.LOG_I(TAG, "createAdvertiseData usrKeyCertId : " + usrKeyCertId);
        String strData = "";
        int flag = 0x4801;
        switch (mode) {
            case BLE_ADVERTISING_BOND_MODE_NORMAL: {
                strData = "";
                flag = 0x801;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_BIND_T7: {
                if (keyCount == 1) {
                    strData = usrKeyCertId;
                    flag = 0x4801;
                    mUseKeyType = 1;
                } else {
                    strData = devKeyCertId;
                    flag = 0x6801;
                    mUseKeyType = 0;
                }
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_UNLOCK: {
                if(useKeyType == 1){
                    strData = usrKeyCertId;
                    mUseKeyType = 1;
                }else{
                    strData = devKeyCertId;
                    mUseKeyType = 0;
                }
                flag = 0xC801;
                break;
            }
            case BLE_ADVERTISING_BOND_MODE_BIND_E5:
            case BLE_ADVERTISING_BOND_MODE_BIND_E5_WITH_OUT_SERVER: {
                if (keyCount == 1) {
                    strData = usrKeyCertId + lockSn;
                    flag = 0x8801;
                    mUseKeyType = 1;
                } else {
                    AppLog.LOG_I(TAG, "createAdvertiseData lockSn :" + lockSn);
                    // For example, with two keys and lockSn still at its default or empty, the
                    // payload is device certificate plus serial, the flag is 0xA801 and key type
                    // 0.
                    if (TextUtils.isEmpty(lockSn) || TextUtils.equals("000000000000", lockSn)) {
                        strData = devKeyCertId + lockSn;
                        mUseKeyType = 0;
                        flag = 0xA801;
                    } else {
                        if (mode == BLE_ADVERTISING_BOND_MODE_BIND_E5) {
                            if (useKeyType == 1) {
                                strData = usrKeyCertId + lockSn;
                                mUseKeyType = 1;
                            } else {
                                strData = devKeyCertId + lockSn;
                                mUseKeyType = 0;
                            }
                        } else {
                            strData = devKeyCertId + lockSn;
                            mUseKeyType = 0;
                        }
                        flag = 0x8801;
                    }
                }
                break;
            }
            default:
                strData = "";
                flag = 0x801;
                break;
        }
        AppLog.LOG_I(TAG, "createAdvertiseData mUseKeyType : " + mUseKeyType);
        AppLog.LOG_I(TAG, "createAdvertiseData advFlag : " + flag);
        byte[] strDatas = Stringutils.hex2Byte(strData);
        byte[] advDatas = new byte[24];
        // java:System.arraycopy(src, srcPos, dest, destPos, length)
        // c/c++:memcpy(dest, src, length:多少字节)
        System.arraycopy(strDatas, 0, advDatas, 0, strDatas.length);
        AppLog.LOG_I(TAG, "广播数据：" + Stringutils.byte2Hex(advDatas));
        return new AdvertiseData.Builder().setIncludeDeviceName(false)
                .addManufacturerData(flag, advDatas).build();
    }

    /**
     * 按证书ID与时间密文创建广播数据
     */
    @Deprecated
    private AdvertiseData createAdvertiseData(int bondMode, int useKeyType) {
        // Older variant whose payload is the certificate ID plus either the lock serial (E5
        // binding) or the time cipher from buildTimeCipher, with the flag from
        // buildManufactureData.
        String devKeyCertId = getUserCertId(useKeyType);
        if (devKeyCertId.length() == 0) {
            AppLog.LOG_E(TAG, "certId is empty");
        }
        String secretStr = buildTimeCipher(bondMode, useKeyType);
        String sendStr;
        if (bondMode == BLE_ADVERTISING_BOND_MODE_BIND_E5) {
            sendStr = devKeyCertId + lockSn;
        } else {
            sendStr = devKeyCertId + secretStr;
        }
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_I(TAG, "广播数据：" + sendStr);
        byte[] arrSend = Stringutils.hex2Byte(sendStr);
        byte[] arrMyPush = new byte[24];
        System.arraycopy(arrSend, 0, arrMyPush, 0, arrSend.length);
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_I(TAG, "广播数据2：" + Stringutils.byte2Hex(arrMyPush));
        return new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addManufacturerData(buildManufactureData(bondMode), arrMyPush)
                .build();
    }

    /**
     * Reads the certificate ID stored for the current user from Config: key type 0 uses the
     * "phone_unlock_cert_id_" key, any other value the "phone_unlock_doe_cert_id_" key.
     */
    private String getUserCertId(int useKeyType) {
        String strCertId = "";
        if (useKeyType == 0) {
            String userId = Config.getUserInfoStringValue("user_unique_id");
            strCertId = Config.getUserInfoStringValue(
                    "phone_unlock_cert_id_" + userId);
        } else {
            String userId = Config.getUserInfoStringValue("user_unique_id");
            strCertId = Config.getUserInfoStringValue(
                    "phone_unlock_doe_cert_id_" + userId);
        }
        return strCertId;
    }

    /**
     * Same lookup as getUserCertId but for the "phone_unlock_id_" and "phone_unlock_doe_id_" keys.
     */
    private String getUserCert(int useKeyType) {
        String strCert = "";
        if (useKeyType == 0) {
            String userId = Config.getUserInfoStringValue("user_unique_id");
            strCert = Config.getUserInfoStringValue(
                    "phone_unlock_id_" + userId);
        } else {
            String userId = Config.getUserInfoStringValue("user_unique_id");
            strCert = Config.getUserInfoStringValue(
                    "phone_unlock_doe_id_" + userId);
        }
        return strCert;
    }

    /**
     * 密钥对名称
     */
    public String getKeyPairName() {
        // The alias is the device ID followed by the user's unique ID; signDataServer uses it for
        // the EC key and the challenge handler uses it to fetch the AES key.
        String deviceId = DeviceParameter.getDeviceId(0);
        String userUniqueId = Config.getUserInfoStringValue("user_unique_id");
        String myKeyName = deviceId + userUniqueId;
        return myKeyName;
    }

    /**
     * Parsed in the device's default time zone, so the base instant shifts with the zone; a parse
     * failure returns 0.
     */
    private long getBaseTimeMills() {
        String madeAt = "2000-01-01 00:00:00";
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            Date date = fmt.parse(madeAt);
            return date.getTime();
        } catch (Exception e) {
            AppLog.LOG_E(TAG, e.toString());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds a 16-byte block: the low 4 bytes of mills, least significant first, followed by the
     * fixed bytes 4 through 15. For example, mills 0x01020304 gives 04 03 02 01 04 05 … 0F.
     */
    private byte[] timeToBytes(long mills) {
        byte[] data = new byte[12];
        data[0] = 4;
        data[1] = 5;
        data[2] = 6;
        data[3] = 7;
        data[4] = 8;
        data[5] = 9;
        data[6] = 10;
        data[7] = 11;
        data[8] = 12;
        data[9] = 13;
        data[10] = 14;
        data[11] = 15;
        byte[] tempCount = new byte[8];
        byte[] dataa = new byte[16];
        // 将long拆成8字节数组（低位字节在前）
        for (int i = 0; i < 8; i++) {
            tempCount[7 - i] = (byte) ((mills >>> ((7 - i) * 8)) & 0xFF);
        }
        // Only bytes 0 to 3 of tempCount are kept, so values above 32 bits lose their high bytes.
        System.arraycopy(tempCount, 0, dataa, 0, 4);
        System.arraycopy(data, 0, dataa, 4, 12);
        return dataa;
    }

    @Deprecated
    private String buildTimeCipher(int bondMode, int useKeyType) {
        // Step.3 计算时间差
        if (bondMode == BLE_ADVERTISING_BOND_MODE_UNLOCK) return "";
        // relTime counts seconds since the base date; one day after it gives 86400.
        long mills = System.currentTimeMillis();
        long relTime = (mills - getBaseTimeMills()) / 1000; // 秒数

        // Step.4 对时间戳字节数组进行AES加密运算，取16字节结果
        String deviceId = DeviceParameter.getDeviceId(0);
        String userUniqueId = Config.getUserInfoStringValue("user_unique_id");
        String myKeyName = deviceId + userUniqueId;
        String asePrefixPassword = commEncryption.getLocalAesKey(myKeyName, useKeyType, getApplicationContext());
        if (MainApplication.getInstance().DEBUG)
            AppLog.LOG_I(TAG, "AES 密钥长度：" + asePrefixPassword.length());
        // An empty AES key makes the cipher part empty, so the advertisement then carries the
        // certificate ID alone.
        if (asePrefixPassword.length() > 0) {
            byte[] timeBytes = timeToBytes(relTime);

            byte[] data = commEncryption.encryptDataWithAES2(asePrefixPassword, timeBytes, this);
            byte[] finaBuffer = new byte[16];
            // The first 16 bytes of the ciphertext become 32 hex characters in the payload.
            System.arraycopy(data, 0, finaBuffer, 0, finaBuffer.length);
            return Stringutils.byte2Hex(finaBuffer);
        } else {
            return "";
        }
    }

    /**
     * 发送蓝牙连接广播
     */
    private void sendConnectedBroadcast() {
        // Carries mCommBle.bondLockSn and a fixed code; the disconnect broadcast below uses the
        // same action with 24660 instead of 24659.
        Intent intentConnected = new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
        intentConnected.putExtra("lockSn", mCommBle.bondLockSn);
        intentConnected.putExtra("code", 24659);
        sendBroadcast(intentConnected);
    }

    /**
     * 发送蓝牙断开广播
     */
    private void sendDisconnectedBroadcast() {
        Intent intentDisconnect = new Intent("cn.quaravio.silk.SYSTEM_LOCAL_OPEN_LOCK_STATUS");
        intentDisconnect.putExtra("lockSn", mCommBle.bondLockSn);
        intentDisconnect.putExtra("code", 24660);
        sendBroadcast(intentDisconnect);
    }

    /**
     * Takes the oldest waiting command, hands it to CommBLE and only then removes it; called after
     * each completed send and after frames that are only forwarded.
     */
    private synchronized void checkNextCmd() {
        if (!bleWorkTasks.isEmpty()) {
            //当前仍有指令待发送
            BLEWorkTask task = bleWorkTasks.get(0);
            AppLog.LOG_I(TAG, "用户操作指令：0x" + Integer.toHexString(task.getCmd()));
            mCommBle.prepareSendData(task.getCmd(), task.getDatas());
            bleWorkTasks.remove(0);
        }
    }

    /**
     * 创建广播服务唯一标示
     *
     * @param mode 0：普通广播; 1：门锁绑定广播; 2：蓝牙开锁广播; 3：E5门锁绑定广播
     * @return 构建后的标示
     */
    @Deprecated
    private int buildManufactureData(int mode) {
        // Maps modes 1, 2 and 3 to the same flags createAdvertiseDataNew uses for T7 binding,
        // unlock and E5 binding; mode 0 and any other value give 0x0801.
        int factoryFlag = mode;
        switch (mode) {
            case 1: // 门锁绑定广播
                factoryFlag = 0x4801;
                break;
            case 2: // 蓝牙开锁广播
                factoryFlag = 0xC801;
                break;
            case 3: // E5门锁绑定广播
                factoryFlag = 0x8801;
                break;
            case 0: // 普通广播（静默开锁）
            default:
                factoryFlag = 0x0801;
                break;
        }
        return factoryFlag;
    }

    /**
     * 处理服务命令消息的Handler
     */
    private final class ServiceHandler extends Handler {
        /**
         * Bound to the service's HandlerThread looper, so each message is handled there in order.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is the Intent from onStartCommand, possibly null after a sticky restart.
            handleIntent((Intent) msg.obj, msg.arg1, msg.arg2);
        }
    }

    /**
     * 蓝牙状态改变广播接收器
     */
    private class BluetoothLeBroadcastReceiver extends BroadcastReceiver {
        /**
         * Registered in onCreate and unregistered in onDestroy, so it listens for adapter state
         * changes for as long as the service lives.
         */
        public void open() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(this, filter);
        }

        public void close() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MainApplication.getInstance().DEBUG)
                AppLog.LOG_D(TAG, "收到系统广播：" + intent.getAction());
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                String stateString = "";
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (MainApplication.getInstance().DEBUG)
                            AppLog.LOG_D(TAG, "Bluetooth state: STATE_OFF");
                        // Dropping the handles makes the next start go through doInit again, which
                        // fetches a fresh adapter and opens a new GATT server.
                        mManager = null;
                        mAdapter = null;
                        mLeAdvertiser = null;
                        mGattServer = null;
                        stateString = "off";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (MainApplication.getInstance().DEBUG)
                            AppLog.LOG_D(TAG, "Bluetooth state: STATE_TURNING_OFF");
                        // Sends ACTION_STOP to this same service, so the stop runs later on the
                        // handler thread rather than inside this receiver.
                        stopAdvertising(context);
                        stateString = "turning_off";
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (MainApplication.getInstance().DEBUG)
                            AppLog.LOG_D(TAG, "Bluetooth state: STATE_TURNING_ON");
                        stateString = "turning_on";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (MainApplication.getInstance().DEBUG)
                            AppLog.LOG_D(TAG, "Bluetooth state: STATE_ON");
                        stateString = "on";
                        break;
                    default:
                        if (MainApplication.getInstance().DEBUG)
                            AppLog.LOG_D(TAG, String.format("Bluetooth unknown state: %d", state));
                        break;
                }

                // Only the four known states reach BluetoothManager; an unknown state leaves
                // stateString empty and is not forwarded.
                if (!TextUtils.isEmpty(stateString))
                    BluetoothManager.getBluetoothManagerInstance().onBleChanageState(stateString);

            }
        }
    }
}
