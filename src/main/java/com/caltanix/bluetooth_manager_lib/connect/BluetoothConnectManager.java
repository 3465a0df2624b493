package com.caltanix.bluetooth_manager_lib.connect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.caltanix.bluetooth_manager_lib.BleManager;
import com.caltanix.bluetooth_manager_lib.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connects to devices as a GATT client, one BluetoothGatt per address. Every GATT callback goes
 * first through this manager, which keeps the link states, discovers the services once a link is
 * up and frees the client of a link that is lost, and then on to the callback set with
 * {@link #setBluetoothGattCallback}. {@link #startSubscribe} runs the queued
 * {@link BluetoothSubScribeData} on the characteristics of the service set with
 * {@link #setServiceUUID}.
 */
public class BluetoothConnectManager {

    private static final String TAG = "BluetoothConnectManager";
    /** Client Characteristic Configuration: written to make the device send notifications. */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static BluetoothConnectManager instance;

    private final Context context;
    private final Map<String, BluetoothGatt> gattMap = new HashMap<>();
    private final Map<String, ConnectState> stateMap = new HashMap<>();
    private final List<ConnectStateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<BluetoothSubScribeData> subscribeData = new ArrayList<>();
    private final List<BluetoothSubScribeData> pendingSubscribe = new ArrayList<>();
    private BluetoothGatt subscribeGatt;
    private BluetoothGattService subscribeService;
    private volatile BluetoothGattCallback bluetoothGattCallback;
    private String serviceUUID;

    private BluetoothConnectManager(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothConnectManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothConnectManager(context.getApplicationContext());
        }
        return instance;
    }

    public void addConnectStateListener(ConnectStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeConnectStateListener(ConnectStateListener listener) {
        listeners.remove(listener);
    }

    /** The callback that receives every GATT event after this manager; null detaches it. */
    public void setBluetoothGattCallback(BluetoothGattCallback callback) {
        this.bluetoothGattCallback = callback;
    }

    /**
     * Starts connecting to the device at address. Returns false when there is no adapter or
     * address, or the connection could not be started. A client left from an earlier
     * attempt at this address is closed first.
     */
    public synchronized boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothUtils.getInstance(context).getBluetoothAdapter();
        if (adapter == null || TextUtils.isEmpty(address)) {
            BleManager.log(TAG, "connect refused: " + address);
            return false;
        }
        closeGatt(address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        boolean autoConnect = BleManager.getBleParamsOptions().isAutoConnect();
        BluetoothGatt gatt;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(context, autoConnect, gattCallback);
        }
        if (gatt == null) {
            setState(address, ConnectState.NORMAL);
            return false;
        }
        gattMap.put(address, gatt);
        setState(address, ConnectState.CONNECTING);
        return true;
    }

    /**
     * Drops the link to the device at address, or stops connecting to it. The client of a link is
     * closed by the DISCONNECTED callback: closing it here would unregister that callback on a
     * phone. A pending attempt gets no such callback, so its client is closed here.
     */
    public void disconnect(String address) {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = gattMap.get(address);
        }
        if (gatt == null) {
            return;
        }
        ConnectState state;
        synchronized (this) {
            state = stateMap.get(address);
        }
        setState(address, ConnectState.DISCONNECTING);
        gatt.disconnect();
        if (state == ConnectState.CONNECTING) {
            closeGatt(address);
        }
    }

    /** Drops every link, e.g. when Bluetooth is turned off. */
    public void closeAll() {
        List<String> addresses;
        synchronized (this) {
            addresses = new ArrayList<>(gattMap.keySet());
        }
        for (String address : addresses) {
            disconnect(address);
        }
    }

    /** Drops every link and forgets this manager's state; getInstance builds a new one after. */
    public void release() {
        closeAll();
        listeners.clear();
        bluetoothGattCallback = null;
        synchronized (this) {
            subscribeData.clear();
            stateMap.clear();
            serviceUUID = null;
        }
        synchronized (BluetoothConnectManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /** The service (full UUID string) whose characteristics startSubscribe works on. */
    public synchronized void setServiceUUID(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public synchronized void cleanSubscribeData() {
        subscribeData.clear();
    }

    public synchronized void addBluetoothSubscribeData(BluetoothSubScribeData data) {
        if (data != null) {
            subscribeData.add(data);
        }
    }

    /**
     * Runs the queued operations on gatt, in the order they were added: NOTIFY turns on local
     * delivery and writes the Client Characteristic Configuration descriptor, WRITE writes the
     * value. Each write starts once the write before it has completed. Returns true only when
     * there was at least one operation and each one started so far was accepted.
     */
    public synchronized boolean startSubscribe(BluetoothGatt gatt) {
        if (gatt == null || TextUtils.isEmpty(serviceUUID) || subscribeData.isEmpty()) {
            return false;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUUID));
        if (service == null) {
            BleManager.log(TAG, "service not found: " + serviceUUID);
            return false;
        }
        pendingSubscribe.clear();
        pendingSubscribe.addAll(subscribeData);
        subscribeGatt = gatt;
        subscribeService = service;
        return nextSubscribe(gatt);
    }

    /**
     * Starts the pending operations in order until one waits for its write callback. Returns
     * false when any of them could not be started.
     */
    private synchronized boolean nextSubscribe(BluetoothGatt gatt) {
        boolean ok = true;
        while (gatt == subscribeGatt && !pendingSubscribe.isEmpty()) {
            BluetoothSubScribeData data = pendingSubscribe.remove(0);
            BluetoothGattCharacteristic characteristic = subscribeService.getCharacteristic(data.getCharacteristicUUID());
            if (characteristic == null) {
                BleManager.log(TAG, "characteristic not found: " + data.getCharacteristicUUID());
                ok = false;
            } else if (data.getType() == BluetoothSubScribeData.Type.NOTIFY) {
                boolean waits = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG) != null;
                if (!enableNotification(gatt, characteristic)) {
                    ok = false;
                } else if (waits) {
                    return ok;
                }
            } else {
                characteristic.setValue(data.getValue());
                if (!gatt.writeCharacteristic(characteristic)) {
                    ok = false;
                } else {
                    return ok;
                }
            }
        }
        return ok;
    }

    private boolean enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return true;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }

    private void closeGatt(String address) {
        BluetoothGatt gatt;
        synchronized (this) {
            gatt = gattMap.remove(address);
        }
        if (gatt != null) {
            gatt.close();
            setState(address, ConnectState.NORMAL);
        }
    }

    private void setState(String address, ConnectState state) {
        synchronized (this) {
            if (stateMap.get(address) == state) {
                return;
            }
            stateMap.put(address, state);
        }
        BleManager.log(TAG, address + " -> " + state);
        for (ConnectStateListener listener : listeners) {
            listener.onConnectStateChanged(address, state);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            BleManager.log(TAG, "onConnectionStateChange " + address + " status " + status + " newState " + newState);
            boolean connected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            if (connected) {
                setState(address, ConnectState.CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                // A lost or failed link frees its client before the app hears of it, so the app
                // may connect again from its callback.
                synchronized (BluetoothConnectManager.this) {
                    if (gattMap.get(address) == gatt) {
                        gattMap.remove(address);
                    }
                }
                gatt.close();
                setState(address, ConnectState.NORMAL);
            }
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onConnectionStateChange(gatt, status, newState);
            }
            if (connected) {
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onCharacteristicWrite(gatt, characteristic, status);
            }
            nextSubscribe(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onDescriptorWrite(gatt, descriptor, status);
            }
            nextSubscribe(gatt);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            BluetoothGattCallback callback = bluetoothGattCallback;
            if (callback != null) {
                callback.onMtuChanged(gatt, mtu, status);
            }
        }
    };
}
