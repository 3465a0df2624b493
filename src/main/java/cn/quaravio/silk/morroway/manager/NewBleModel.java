/*
 * Bridges React Native calls to the Android Bluetooth LE stack: it scans for one target device,
 * connects through the library's shared connection manager, subscribes to a notify characteristic,
 * and writes data to a send characteristic. Results reach JavaScript by two routes: some calls
 * resolve a Promise, and everything else goes out as events through the device event emitter.
 * scanDevices must run first, because it stores the target MAC and the UUID fragments that the
 * later steps use. After a connection, onServicesDiscovered saves the GATT handle and the
 * old-device flag, and sendMessage depends on both. Search results arrive on the main-looper
 * handler, which fills findDevices and calls onFindDev. The constructor registers the listener,
 * the GATT callback and the Bluetooth-state receiver, and onCatalystInstanceDestroy undoes them.
 */
package cn.quaravio.silk.morroway.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.morroway.bluetooth.CommonBLE;
import cn.quaravio.silk.morroway.bluetooth.SearchBlueTooth;
import cn.quaravio.silk.morroway.bluetooth.SearchResult;
import cn.quaravio.silk.morroway.utils.ArrayUtils;
import cn.quaravio.silk.utils.ByteUtils;

import com.caltanix.bluetooth_manager_lib.BleManager;
import com.caltanix.bluetooth_manager_lib.connect.BluetoothConnectManager;
import com.caltanix.bluetooth_manager_lib.connect.BluetoothSubScribeData;
import com.caltanix.bluetooth_manager_lib.connect.ConnectState;
import com.caltanix.bluetooth_manager_lib.connect.ConnectStateListener;
import com.caltanix.bluetooth_manager_lib.util.BluetoothUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NewBleModel {

    private static final String TAG = "BleModel";

    private ReactContext reactContext;
    private Context mContext;
    /**
     * Keyed by device address, so repeated advertisements of the same device replace the earlier
     * entry; it is cleared only when a new search actually starts.
     */
    private Map<String, SearchResult> findDevices = new HashMap<>();
    /**
     * The pending scan request. It is resolved with true when the search stops, rejected when a
     * newer scanDevices call replaces it, and null when no scan is waiting.
     */
    private Promise scanBlePromise;
    private BluetoothUtils mBluetoothUtils;
    private SearchBlueTooth searchBlueTooth;
    private boolean mConnected = false;
    /**
     * Guards unregisterReceiver, which the platform rejects for a receiver that was never
     * registered.
     */
    private boolean isRegister = false;
    /**
     * Set again on each service discovery from the device name; when true, both the notify and
     * send paths use fixed UUID fragments instead of the configured ones.
     */
    private boolean isOldDevice = false;
    //Gatt服务是GATT事务的基础，资料都是以Service的形式存在的
    private BluetoothGatt mGatt;
    //管理BLE库连接对象（连接/断开/连接回调/底层数据接收回调）
    private BluetoothConnectManager connectManager;

    /**
     * Holds the target address that onFindDev compares against; it and the fields below are
     * overwritten on every scanDevices call.
     */
    private String macAddress;
    private String advNameMark;
    private String notifyServiceUUID;
    private String notifyCharacteristicUUID;
    private String sendServiceUUID;
    private String sendCharacteristicUUID;
    private String bleManufacturerId;

    private long   subscribeNotifyTime;//激活notify开始时间

    /**
     * The callback hands a complete message and its command type to JS as onReceiveData, and on
     * either outcome calls retCommBLe so the next message starts from a reset receive state.
     */
    final CommonBLE mCommBle = new CommonBLE(new CommonBLE.CommBLECallback() {
        @Override
        public void onRecvCompleted(int cmdType, byte[] data)//接受到完整数据
        {
            // Forwards a copy of the payload rather than the array handed in, then resets the
            // receiver.
            byte[] bytesData = new byte[data.length];
            System.arraycopy(data, 0, bytesData, 0, bytesData.length);
            sendReceiveMessage(cmdType,bytesData);
            mCommBle.retCommBLe();
        }

        @Override
        public void onRecvError(byte[] data)
        {
            mCommBle.retCommBLe();//初始化
        }
    });

    /**
     * SearchBlueTooth is given this handler, so its messages run on the main thread: 0 marks the
     * search start, 1 carries a SearchResult, 2 marks the stop, and any other value is ignored.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                onStartSearch();
            } else if (msg.what == 1) {
                SearchResult device = (SearchResult) msg.obj;
                BluetoothDevice btDevice = device.getDevice();
                findDevices.put(btDevice.getAddress(), device);
                onFindDev(device);
            } else if (msg.what == 2) {
                onStopSearch();
            }
        }
    };

    public NewBleModel(ReactContext reactContext) {
        this.reactContext = reactContext;

        // Uses the application context, so the receiver registration is not tied to the React
        // context.
        mContext = MainApplication.getInstance();
        //设置蓝牙配置参数
        BleManager.setBleParamsOptions(ConstValue.getBleOptions(mContext));
        //初始化蓝牙功能管理对象
        mBluetoothUtils = BluetoothUtils.getInstance(mContext);
        // The manager is a shared instance, so the listener and callback added next stay on it
        // until onCatalystInstanceDestroy removes them.
        connectManager = BluetoothConnectManager.getInstance(mContext);
        //添加连接状态监听回调
        connectManager.addConnectStateListener(stateListener);
        //注册底层数据连接回调
        connectManager.setBluetoothGattCallback(bluetoothGattCallback);
        //注册广播
        registerDev();
    }

    /**
     * Tears down in this order: detach the listener and GATT callback, release the manager,
     * unregister the Bluetooth-state receiver, then stop any running scan.
     */
    public void onCatalystInstanceDestroy() {
        AppLog.LOG_I("onCatalystInstanceDestroy ..");
        if (null != connectManager) {
            connectManager.removeConnectStateListener(stateListener);
            connectManager.setBluetoothGattCallback(null);
            connectManager.release();
        }
        unRegisterDev();
        stopScan();
    }

    /**
     * 动态注册蓝牙开关状态广播
     */
    private void registerDev() {
        AppLog.LOG_I("registerDev ...");
        IntentFilter intentFilter = new IntentFilter();// 创建蓝牙广播实例对象
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);// 关联一下蓝牙状态改变Action
        mContext.registerReceiver(this.mSearchReceiver, intentFilter);//注册广播
        isRegister = true;
    }

    private void unRegisterDev() {
        AppLog.LOG_I("unRegisterDev isRegister -> " + isRegister);
        if (isRegister) {
            mContext.unregisterReceiver(this.mSearchReceiver);
        }
    }

    //蓝牙开关状态广播接收器，通知RN蓝牙打开/关闭
    private BroadcastReceiver mSearchReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Only the final ON and OFF states reach JS; the intermediate turning-on and
                    // turning-off states fall through the inner switch and do nothing.
                    int sta = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                    switch (sta) {
                        case BluetoothAdapter.STATE_ON:
                            sendConnectState(RnStatesCode.BLE_ON);
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            sendConnectState(RnStatesCode.BLE_OFF);
                            if (connectManager != null) {
                                // When the radio goes off, the manager is also asked to close its
                                // connections, alongside sending BLE_OFF.
                                connectManager.closeAll();
                            }
                            break;
                    }
                    break;
            }

        }
    };

    private ConnectStateListener stateListener = new ConnectStateListener() {
        @Override
        public void onConnectStateChanged(String address, ConnectState state) {

            // States not listed here leave mConnected unchanged.
            switch (state) {
                // 连接中
                case CONNECTING:
                    mConnected = false;
                    break;
                // 已连接
                case CONNECTED:
                    mConnected = true;
                    break;
                // 自带的断开状态
                case NORMAL:
                    mConnected = false;
                    break;
            }
        }
    };

    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {

        // A single counter lives on this callback object and is shared by all connection attempts.
        // It is reset on a success status, on a refused connect() and after the limit is reached.
        private int retryCount = 0;

        // Example trace: counts 0 to 4 each allow one delayed reconnect, and the sixth retryable
        // failure finds count 5, resets it and reports BLE_CONNECT_ERROR.
        private void retryConnect(String macAddress) {
            AppLog.LOG_I("retryConnect: " + retryCount + " - " + macAddress);
            //重新连接
            if (retryCount < 5) {
                try {
                    // The one-second sleep blocks the thread that delivers GATT callbacks. If the
                    // sleep is interrupted, that retry is skipped with the count unchanged and no
                    // error is sent.
                    Thread.sleep(1000);
                    // Only a connect() that returns true counts toward the five attempts; a false
                    // result ends the retries and reports BLE_CONNECT_ERROR.
                    if (connectManager.connect(macAddress)) {
                        retryCount++;
                    } else {
                        retryCount = 0;
                        sendConnectState(RnStatesCode.BLE_CONNECT_ERROR);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                retryCount = 0;
                sendConnectState(RnStatesCode.BLE_CONNECT_ERROR);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is only logged; nothing is sent to JS.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.LOG_E(TAG, "fail to read characteristic");
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLog.LOG_E(TAG, "fail to write characteristic");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // 接收到蓝牙返回的数据（一般由GATT服务自动回调到这里）
            AppLog.LOG_D("收到蓝牙数据 " + Stringutils.byte2Hex(characteristic.getValue()) + ", 长度 -> " + characteristic.getValue().length);
            // Raw notify data goes to JS as-is, so these onReceiveData events carry no cmd key,
            // unlike the mCommBle path.
            sendReceiveMessage(characteristic.getValue());

        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            AppLog.LOG_I("onConnectionStateChange status -> " + status + ", newState -> " + newState);

            // On success only a disconnect is reported. A successful connect is reported later, as
            // BIND_SUCCESS from onServicesDiscovered.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //断开连接
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    sendConnectState(RnStatesCode.BLE_DISCONNECTED);
                }
                retryCount = 0;
            } else if (status == 133 || status == 257 || status == 62) {
                //这些错误状态下重新连接
                try {
                    // Any exception from reading the device address or reconnecting is caught
                    // here, so it does not escape the GATT callback.
                    retryConnect(gatt.getDevice().getAddress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else {
                // Failure statuses outside the retry list are reported to JS at once, without any
                // retry.
                sendConnectState(RnStatesCode.BLE_CONNECT_ERROR);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            //保存一下gatt信息
            mGatt = gatt;

            //判断是否是旧设备，如果是旧设备，则使用固定的UUID
            isOldDevice = checkOldDevice(gatt.getDevice().getName());
            AppLog.LOG_I("onBleConnectState deviceName =====  " + gatt.getDevice().getName() + ", isOldDevice -> " + isOldDevice);

            // These locals shadow the fields. If scanDevices never ran, the configured fragment is
            // null, equalsIgnoreCase(null) is false, and no service matches.
            String notifyServiceUUID = isOldDevice ? "ffe0" : NewBleModel.this.notifyServiceUUID;
            String notifyCharacteristicUUID = isOldDevice ? "ffe4" : NewBleModel.this.notifyCharacteristicUUID;

            //以下是注册接收设备notify
            for (BluetoothGattService bluetoothGattService : gatt.getServices()) {
                AppLog.LOG_I("setNotification bluetoothGattService.getUuid() -> " + bluetoothGattService.getUuid().toString());
                // Characters 4 to 8 of a UUID string are the 16-bit short form, for example "ffe0"
                // in 0000ffe0-0000-1000-8000-00805f9b34fb. Configured values must therefore be
                // four hex digits, compared without regard to case.
                if (bluetoothGattService.getUuid().toString().substring(4, 8).equalsIgnoreCase(notifyServiceUUID)) {
                    for (BluetoothGattCharacteristic characteristic : bluetoothGattService.getCharacteristics()) {
                        //存在
                        if (characteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase(notifyCharacteristicUUID)) {
                            connectManager.setServiceUUID(bluetoothGattService.getUuid().toString());
                            // Clears the manager's subscribe list so that startSubscribe acts only
                            // on this characteristic; sendMessage replaces the same list with its
                            // write entry.
                            connectManager.cleanSubscribeData();
                            // If the characteristic lacks the notify property, no entry is added
                            // and startSubscribe runs on an empty list.
                            if (BluetoothUtils.isCharacteristicNotify(characteristic.getProperties())) {
                                connectManager.addBluetoothSubscribeData(new BluetoothSubScribeData.Builder()
                                        .setCharacteristicNotify(characteristic.getUuid())
                                        .build());
                            }
                            boolean isSuccess =  connectManager.startSubscribe(gatt);//激活成功

                            subscribeNotifyTime = new Date().getTime();

                            AppLog.LOG_I("onServicesDiscovered startSubscribe isSuccess -> " + isSuccess);
                            if(isSuccess){
                                sendConnectState(RnStatesCode.BIND_SUCCESS);
                            }else{
                                sendConnectState(RnStatesCode.BIND_ERROR);//激活失败了
                            }
                            //数据接收队列初始化
                            mCommBle.retCommBLe();
                            // This break leaves only the characteristic loop, so another service
                            // with the same short UUID would be subscribed again.
                            break;
                        }
                    }
                }
            }

        }
    };

    /**
     * Resolves with a code from the Bluetooth-status group in RnStatesCode: no LE support is
     * checked first, then whether the adapter is enabled.
     */
    public void getBleStatus(Promise promise) throws Exception {
        int ret;
        //如果手机不支持蓝牙
        if (!BluetoothUtils.isBluetoothLeSupported(mContext)) {
            ret = RnStatesCode.BLUETOOTH_NOT_SUPPORT;
            AppLog.LOG_E("getBleStatus not support Ble！");
        } else {
            //如果没有打开手机蓝牙
            if (!mBluetoothUtils.isBluetoothIsEnable()) {
                ret = RnStatesCode.BLUETOOTH_NOT_OPEN;
                AppLog.LOG_E("getBleStatus ble is close！");
            } else {
                ret = RnStatesCode.BLUETOOTH_OPEN_SUCCESS;//0
            }
        }
        promise.resolve(ret);
    }

    public void scanDevices(ReadableMap bleSanitizerModel, int scanPeriod, Promise promise) {
        AppLog.LOG_I("scanDevices bleSanitizerModel -> " + bleSanitizerModel.toString() + ", timeout ->" + scanPeriod);
        macAddress           = bleSanitizerModel.getString("macAddress");
        advNameMark          = bleSanitizerModel.getString("advNameMark");
        notifyServiceUUID    = bleSanitizerModel.getString("notifyServiceUUID");
        notifyCharacteristicUUID = bleSanitizerModel.getString("notifyCharacteristicUUID");
        sendServiceUUID      = bleSanitizerModel.getString("sendServiceUUID");
        sendCharacteristicUUID = bleSanitizerModel.getString("sendCharacteristicUUID");
        bleManufacturerId    = bleSanitizerModel.getString("bleManufacturerId");

        // Rejects the request only when both identifiers are null. Matching in onFindDev uses
        // macAddress alone, so with only advNameMark set, no result ever matches and the promise
        // resolves when the search stops.
        if (macAddress == null && advNameMark == null) {
            promise.reject("scanDevices", "scanDevices macs & marksStr is err ！");
            return;
        }

        //RN回调通道到本地缓存
        if (scanBlePromise != null) {
            // The older caller is rejected so that its promise is not left pending forever.
            scanBlePromise.reject("scanDevices", "scanDevices replaced by a newer request");
        }
        scanBlePromise = promise;

        if (null == searchBlueTooth) {
            // Created once and reused for later scans.
            searchBlueTooth = new SearchBlueTooth(handler, mBluetoothUtils.getBluetoothAdapter());
        }

        // If startSearch returns false, the stored promise stays pending until a later stop or a
        // newer request.
        if (searchBlueTooth.startSearch(scanPeriod, null, bleManufacturerId)) {
            findDevices.clear();
        }

    }


    public void stopScan() {

        if (null != searchBlueTooth) {
            //关闭扫描通道
            searchBlueTooth.stopSearch();
        }
    }

    public void connect(String macAddress, int timeout, Promise promise) throws Exception {
        AppLog.LOG_I("connect deviceAddress -> " + macAddress);
        boolean isOk = connectManager.connect(macAddress);
        AppLog.LOG_I("connect -> " + isOk);
        // Resolves with connect()'s immediate return value; the real outcome arrives later as
        // onBleConnectState events.
        promise.resolve(isOk);
    }

    public void disConnected(Promise promise, String macAddress) throws Exception {
        AppLog.LOG_I("disConnected deviceAddress -> " + macAddress);
        connectManager.disconnect(macAddress);
        // Resolves true whatever the manager does with the address.
        promise.resolve(true);
    }

    /**
     * 使用自定义协议进行数据发送（发送到底层自动包装协议）
     */
    @Deprecated
    public void sendMessage(int type, byte[] dataContent, Promise promise) throws Exception {

        // Wraps the payload with BleData using the type byte; a null payload becomes an empty
        // array before framing.
        boolean isOk = sendMessage(BleData.prepareNormalSendData((byte) type, dataContent == null ? new byte[]{} : dataContent));
        AppLog.LOG_I("sendMessage isOk -> " + isOk);
        promise.resolve(isOk);//把发送的结果返回给RN操作
    }

    /**
     * 直接发送原始数据
     */
    public void sendMessage(byte[] sendcmd, Promise promise) throws Exception {
        boolean isOk = sendMessage(sendcmd == null ? new byte[]{} : sendcmd);
        AppLog.LOG_I("sendMessage isOk -> " + isOk);
        promise.resolve(isOk);//把发送的结果返回给RN操作
    }

    public void onStartSearch() {
        AppLog.LOG_I("onStartSearch ......");
    }

    /**
     * 此处主动上报给RN
     */
    public void onFindDev(SearchResult result) { //找到匹配的外设代码

        // An exact, case-sensitive string match; on a hit, the scan is stopped before the device
        // is reported.
        boolean equals = Objects.equals(result.getDevice().getAddress(), macAddress);
        if (equals) {
            stopScan();
            sendDiscoverDevice(result.getDevice().getAddress(), result.getRssi(),result.getManufacturerData());
        }
    }

    public void onStopSearch() {
        AppLog.LOG_I("onStopSearch ......");
        //通知RN扫描结束
        if (scanBlePromise != null) {
            // Resolves true whether or not a matching device was found.
            scanBlePromise.resolve(true);
            scanBlePromise = null;
        }
    }


    private boolean sendMessage(byte[] data) {

        // Takes one read of the flag so that both UUID choices below agree.
        boolean isOldDevice = this.isOldDevice;
        String sendServiceUuid = isOldDevice ? "ffe5" : NewBleModel.this.sendServiceUUID;
        String sendCharacteristicUuid = isOldDevice ? "ffe9" : NewBleModel.this.sendCharacteristicUUID;

        if (null == mGatt) {
            return false;
        }

        boolean isOk = false;
        for (BluetoothGattService bluetoothGattService : mGatt.getServices()) {
            AppLog.LOG_I("sendMessage bluetoothGattService.getUuid() -> " + bluetoothGattService.getUuid().toString());
            if (bluetoothGattService.getUuid().toString().substring(4, 8).equalsIgnoreCase(sendServiceUuid)) {
                connectManager.setServiceUUID(bluetoothGattService.getUuid().toString());
                // Clearing the list also drops the notify entry set at discovery, so after a send
                // the manager's list holds only this write entry.
                connectManager.cleanSubscribeData();

                for (BluetoothGattCharacteristic characteristic : bluetoothGattService.getCharacteristics()) {
                    if (characteristic.getUuid().toString().substring(4, 8).equalsIgnoreCase(sendCharacteristicUuid)) {
                        connectManager.addBluetoothSubscribeData(new BluetoothSubScribeData.Builder()
                                .setCharacteristicWrite(characteristic.getUuid(), data)
                                .build());

                        // If several services match, the result of the last startSubscribe call is
                        // what gets returned.
                        isOk = connectManager.startSubscribe(mGatt);
                        AppLog.LOG_D("发送蓝牙数据 " + Stringutils.byte2Hex(data) + ", 长度 -> " + data.length);
                        break;
                    }
                }
            }
        }
        AppLog.LOG_I("sendMessage sendOk -> " + isOk);
        return isOk;
    }

    //主动通知RN
    private void sendConnectState(int retCody) {
        WritableMap params = Arguments.createMap();
        // The value comes from the connection group in RnStatesCode, such as BIND_SUCCESS or
        // BLE_CONNECT_ERROR.
        params.putInt("state", retCody);
        sendEvent("onBleConnectState", params);
    }

    //主动通知RN
    private void sendReceiveMessage(int cmdType,byte[] data) {
        WritableMap params = Arguments.createMap();
        params.putInt("cmd", cmdType);
        params.putArray("value", ArrayUtils.bytesToWritableArray(data));
        sendEvent("onReceiveData", params);
    }
    private void sendReceiveMessage(byte[] data) {
        WritableMap params = Arguments.createMap();
        params.putArray("value", ArrayUtils.bytesToWritableArray(data));
        sendEvent("onReceiveData", params);
    }

    //主动通知RN
    private void sendDiscoverDevice(String macAddress, int rssi,byte[] manufacturerDataStr) {

        WritableMap params = Arguments.createMap();
        params.putString("mac", macAddress);
        params.putInt("rssi", rssi);
        // Manufacturer data is converted with ByteUtils here, while the receive events use
        // ArrayUtils.
        params.putArray("manufacturerData",ByteUtils.bytesToWritableArray(manufacturerDataStr));
        sendEvent("onDiscoverDevice", params);
    }
    private void sendDiscoverDevice(String macAddress, int rssi) {
        WritableMap params = Arguments.createMap();
        params.putString("mac", macAddress);
        params.putInt("rssi", rssi);
        sendEvent("onDiscoverDevice", params);
    }

    /**
     * When no React instance is active, the event is dropped silently; only a null context gets
     * logged.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (null != reactContext) {
            if (reactContext.hasActiveReactInstance()) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        } else {
            AppLog.LOG_W("sendEvent reactContext is null！");
        }
    }



    private boolean checkOldDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }

        // A null or empty name is not old. The prefix check is case-sensitive, so "SENSE-1" and
        // "sense-1" match but "Sense-1" does not.
        return deviceName.startsWith("SENSE") || deviceName.startsWith("sense");
    }

}
