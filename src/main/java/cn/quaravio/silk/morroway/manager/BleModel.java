/*
 * Bridges the React Native layer to BlueToothManage: JavaScript calls arrive with a Promise, and
 * Bluetooth callbacks are turned into the events onBleConnectState, onReceiveData and
 * onDiscoverDevice. searchType is a bit set shared by the search callbacks. Bit 1 marks a scan run
 * to find a device to connect to, bit 2 marks that this device was found, and bit 4 marks a
 * discovery scan that reports matching devices. connDeviceId holds the MAC of the connected device
 * and is cleared on disconnect-type states. isOldDevice, set on connection, picks which service
 * and characteristic pair is used for notifications and writes.
 */
package cn.quaravio.silk.morroway.manager;

import android.content.Context;
import android.text.TextUtils;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.morroway.bluetooth.BlueToothCallback;
import cn.quaravio.silk.morroway.bluetooth.BlueToothManage;
import cn.quaravio.silk.morroway.bluetooth.SearchCallback;
import cn.quaravio.silk.morroway.bluetooth.SearchResult;
import cn.quaravio.silk.morroway.manager.entity.BleDevice;
import cn.quaravio.silk.morroway.utils.ArrayUtils;
import cn.quaravio.silk.utils.ByteUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Objects;

public class BleModel implements SearchCallback, BlueToothCallback {

    private Context mContext;
    private BlueToothManage mBlueToothManage;
    /**
     * connDeviceId is empty or null when nothing is connected. sendMessage writes to whatever it
     * holds.
     */
    private String connDeviceId;
    private ReactContext reactContext;
    private String searchMac;
    private String[] filterMacs, filterMarks;
    private boolean isOldDevice = false;
    /**
     * searchType is reset to 0 in onStopSearch. A connect scan that found its target ends with
     * value 3 (bits 1 and 2).
     */
    private int searchType = 0;
    /**
     * Pending promise of the current discovery scan. It is resolved when the scan stops, or
     * rejected when a newer scan replaces it.
     */
    private Promise deviceListPromise;
    private int connectType;

    public BleModel(ReactContext reactContext) {
        this.reactContext = reactContext;
        mContext = MainApplication.getInstance();
        // Releases whatever the shared manager still holds from an earlier instance before this
        // model registers itself as both search and connection callback.
        BlueToothManage.getInstance(mContext.getApplicationContext()).releaseAll();
        mBlueToothManage = BlueToothManage.getInstance(mContext.getApplicationContext());
        mBlueToothManage.setSearchCallback(this);
        mBlueToothManage.setBlueToothCallback(this);
    }

    public void getBleStatus(Promise promise) throws Exception {
        int ble = 0;
        if (!mBlueToothManage.checkDev()) {
            AppLog.LOG_E("getBleStatus not support Ble！");
            ble = 1;
        }
        // Result codes: 0 means usable, 1 means BLE is not supported, 2 means Bluetooth is off.
        // The off check runs second, so 2 wins when both conditions hold.
        if (!mBlueToothManage.isOpen()) {
            AppLog.LOG_E("getBleStatus ble is close！");
            ble = 2;
        }
        promise.resolve(ble);
    }

    public void connect(String deviceId, int connectType, Promise promise) throws Exception {
        AppLog.LOG_I("connect deviceId -> " + deviceId + " , connDeviceId : " + connDeviceId + ", connectType : " + connectType);
        if (TextUtils.isEmpty(deviceId)) {
            promise.resolve(false);
            return;
        }
        // A connection to a different device is cancelled first. connDeviceId may still be empty
        // here when nothing was connected.
        if (!TextUtils.equals(connDeviceId, deviceId)) {
            mBlueToothManage.cancelConnect(connDeviceId);
        }
        // connectType 1 connects directly. Any other value starts a scan with argument 20000, and
        // onFindDev connects when the MAC in searchMac appears.
        if (connectType == 1) {
            boolean isOK = mBlueToothManage.connectDevice(deviceId);
            AppLog.LOG_I("connect connect -> " + isOK);
        } else {
            searchType = 1;
            mBlueToothManage.searchDevices(20000, null);
        }
        this.searchMac = deviceId;
        this.connectType = connectType;
        // true only means the request was issued. The actual outcome reaches JavaScript later
        // through the onBleConnectState event.
        promise.resolve(true);
    }


    public void disConnected(Promise promise, String deviceId) throws Exception {
        AppLog.LOG_I("disConnected this.connDeviceId - > " + connDeviceId + ", mac -> " + deviceId);
        // When a deviceId is given, connDeviceId is cleared here, so the second block only runs,
        // and cancels the tracked device, when deviceId is empty.
        if (!TextUtils.isEmpty(deviceId)) {
            mBlueToothManage.cancelConnect(deviceId);
            connDeviceId = "";
        }
        if (!TextUtils.isEmpty(connDeviceId)) {
            mBlueToothManage.cancelConnect(connDeviceId);
            connDeviceId = "";
        }
        promise.resolve(true);
    }

    public void sendMessage(int cmd, byte[] value, Promise promise) throws Exception {
        if (value == null) {
            // A null value is sent as an empty payload, giving a frame with just the command byte:
            // length field 3 and checksum equal to the command byte.
            value = new byte[]{};
        }
        byte[] bytes = BleData.prepareNormalSendData((byte) cmd, value);
        boolean isOk = sendMessage(bytes);
        AppLog.LOG_I("sendMessage isOk -> " + isOk);
        promise.resolve(isOk);
    }

    public void scanDevices(String macs, String marksStr, String bleManufacturerId, int duration, Promise promise) {
        AppLog.LOG_I("scanDevices macs -> " + macs + ", marksStr -> " + marksStr + ", bleManufacturerId-> " + bleManufacturerId);
        filterMacs = null;
        filterMarks = null;
        // Both filters are comma-separated lists, for example "AA:BB,CC:DD". An empty string
        // leaves that filter null.
        if (!TextUtils.isEmpty(macs))
            filterMacs = macs.split(",");
        if (!TextUtils.isEmpty(marksStr))
            filterMarks = marksStr.split(",");
        // A scan with no filter at all is refused, because onFindDev would report nothing without
        // one.
        if (filterMacs == null && filterMarks == null) {
            promise.reject("scanDevices", "scanDevices macs & marksStr is err ！");
            return;
        }
        // Only one discovery promise is kept. An earlier caller is rejected so its promise does
        // not stay pending.
        if (deviceListPromise != null) {
            deviceListPromise.reject("scanDevices", "scanDevices replaced by a newer request");
        }
        deviceListPromise = promise;
        searchType = 4;
        mBlueToothManage.searchDevices(duration, null, bleManufacturerId);
    }

    public void stopScan() throws Exception {
        mBlueToothManage.stopSearch();
    }


    @Override
    public void onBleConnectState(int status, BleDevice bleDevice) {
        AppLog.LOG_I("onBleConnectState state -> " + status);
        // -2 is sent for status 10, for any unlisted status, and for a connected status without a
        // device.
        int state = -2;
        switch (status) {
            case 10:
                connDeviceId = "";
                break;
            case 3:
                AppLog.LOG_I("onBleConnectState this.connDeviceId -> " + connDeviceId);
                // A second connected callback while a device is already tracked returns early,
                // without enabling notifications or sending an event.
                if (!TextUtils.isEmpty(connDeviceId))
                    return;
                if (bleDevice != null) {
                    isOldDevice = checkOldDevice(bleDevice.getDeviceName());
                    AppLog.LOG_I("onBleConnectState bleDevice =====  " + bleDevice.toString() + ", isOldDevice -> " + isOldDevice);
                    // old devices use a different service / notify characteristic
                    boolean notice = mBlueToothManage.setNotification(bleDevice.getDeviceMac(),
                            isOldDevice ? "ffe0" : "e600",
                            isOldDevice ? "ffe4" : "e601",
                            true);
                    AppLog.LOG_I("onBleConnectState notice -> " + notice);
                    // The MAC is recorded only after notifications are requested. The success flag
                    // is only logged, so state 0 is sent even if enabling notifications failed.
                    connDeviceId = bleDevice.getDeviceMac();
                    state = 0;
                } else {
                    AppLog.LOG_E("onBleConnectState States.CONNECTED bleDevice is null！");
                }
                break;
            case 4:
                // Status 4 also clears the manager's thread map before -3 is reported.
                mBlueToothManage.clearThreadHashMap();
                connDeviceId = "";
                state = -3;
                break;
            case 11:
                connDeviceId = "";
                state = -4;
                break;
            case 12:
                connDeviceId = "";
                state = -5;
                break;
            case 13:
                connDeviceId = "";
                state = -6;

                break;
        }
        sendConnectState(state);
    }

    @Override
    public void onStartSearch() {
        AppLog.LOG_I("onStartSearch ......");
    }

    @Override
    public void onFindDev(SearchResult searchResult) {
        // The connect path is checked first. When both bit 1 and bit 4 are set, discovery results
        // are not reported.
        if ((searchType & 1) == 1) {
            //connect
            if (TextUtils.isEmpty(this.searchMac) || TextUtils.isEmpty(searchResult.getDevice().getAddress())) {
                AppLog.LOG_E("onFindDev this.searchMac : " + this.searchMac + " , result.getDevice().getAddress() : " + searchResult.getDevice().getAddress());
                return;
            }
            // The MAC comparison ignores case, so "aa:bb" matches a result address "AA:BB". The
            // upper-cased address is the one passed to connectDevice.
            if (TextUtils.equals(this.searchMac.toUpperCase(), searchResult.getDevice().getAddress().toUpperCase())) {
                mBlueToothManage.connectDevice(searchResult.getDevice().getAddress().toUpperCase());
                mBlueToothManage.stopSearch();
                // Setting bit 2 tells onStopSearch that the target was found, so it does not
                // report a failed connection.
                searchType |= 2;
            }
        } else if ((searchType & 4) == 4) {
            //Dis
            if (filterMacs != null && filterMacs.length > 0) {
                // The MAC filter takes precedence: when it is set, the name-prefix filter is
                // ignored. The comparison here is exact and case-sensitive.
                for (int i = 0; i < filterMacs.length; i++) {
                    if (Objects.equals(searchResult.getDevice().getAddress(), filterMacs[i])) {
                        sendDiscoverDevice(searchResult.getDevice().getAddress(), searchResult.getRssi(), searchResult.getManufacturerData());
                    }
                }
            } else if (filterMarks != null && filterMarks.length > 0) {
                // Devices without a name never match. A name matching several prefixes is reported
                // once per matching prefix.
                for (int i = 0; i < filterMarks.length; i++) {
                    if (searchResult.getDevice().getName() != null
                            && searchResult.getDevice().getName().startsWith(filterMarks[i])) {
                        sendDiscoverDevice(searchResult.getDevice().getAddress(),
                                searchResult.getRssi(), searchResult.getManufacturerData());
                    }
                }
            }
        } else {
            AppLog.LOG_I("onStartSearch 不知道 searchType :  " + searchType);
        }
    }

    @Override
    public void onStopSearch(List<SearchResult> deviceLis) {
        AppLog.LOG_I("onStopSearch ......");
        if ((searchType & 1) == 1){
            // The connect scan ended without finding the target, so the pending connection is
            // cancelled and -4 is reported, the same code used for status 11.
            if ((searchType & 2) !=2){
                mBlueToothManage.cancelConnect(searchMac);
                sendConnectState(-4);
            }
        } else if ((searchType & 4) == 4){
            //Dis
            if (deviceListPromise != null) {
                // A discovery scan always resolves with true when it stops. The devices themselves
                // were already delivered one by one as onDiscoverDevice events.
                deviceListPromise.resolve(true);
                deviceListPromise = null;
            }
        }
        searchType = 0;
    }


    @Override
    public void onReadData(int state, String devcieId, byte[] receDatas) {

    }

    @Override
    public void onWriteData(int state, String deviceId) {

    }


    @Override
    public void onReceiveData(int cmd, byte[] receDatas) {
        try {
            // The bytes are copied before being handed to the event. A failure, such as null
            // input, is logged and no event is sent.
            int int_len = receDatas.length;
            byte[] byte_num = new byte[int_len];
            System.arraycopy(receDatas, 0, byte_num, 0, int_len);
            sendReceiveMessage(cmd, byte_num);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("onReceiveData e -> " + e.toString());
        }
    }

    /**
     * The write goes to the service and characteristic pair chosen by isOldDevice, which is set
     * when the connection was established.
     */
    private boolean sendMessage(byte[] value) {
        return mBlueToothManage.sendData(connDeviceId, isOldDevice ? "ffe5" : "f000",
                isOldDevice ? "ffe9" : "f001", value);
    }

    private void sendConnectState(int state) {
        WritableMap sendState = Arguments.createMap();
        sendState.putInt("state", state);
        sendEvent("onBleConnectState", sendState);
    }

    private void sendReceiveMessage(int cmd, byte[] value) {
        WritableMap sendState = Arguments.createMap();
        sendState.putInt("cmd", cmd);
        sendState.putArray("value", ArrayUtils.bytesToWritableArray(value));
        sendEvent("onReceiveData", sendState);
    }

    private void sendDiscoverDevice(String deviceId, int rssi, byte[] manufacturerData) {
        WritableMap sendState = Arguments.createMap();
        sendState.putString("mac", deviceId);
        sendState.putInt("rssi", rssi);
        sendState.putArray("manufacturerData", ByteUtils.bytesToWritableArray(manufacturerData));
        sendEvent("onDiscoverDevice", sendState);
    }

    private void sendDiscoverDevice(String deviceId, int rssi) {
        WritableMap sendState = Arguments.createMap();
        sendState.putString("mac", deviceId);
        sendState.putInt("rssi", rssi);
        sendEvent("onDiscoverDevice", sendState);
    }

    private void sendEvent(String funcName, WritableMap writableMap) {
        // Without a ReactContext the event is dropped and only a warning is logged.
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(funcName, writableMap);
        } else
            AppLog.LOG_W("sendEvent reactContext is null！");
    }

    private boolean checkOldDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) return false;
        // Only the exact prefixes "SENSE" and "sense" count. A mixed-case name such as "Sense1"
        // uses the newer service pair.
        return deviceName.startsWith("SENSE") || deviceName.startsWith("sense");
    }
}
