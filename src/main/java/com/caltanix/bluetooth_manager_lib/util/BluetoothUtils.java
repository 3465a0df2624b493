package com.caltanix.bluetooth_manager_lib.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The phone's Bluetooth adapter and the checks made before scanning or connecting.
 */
public class BluetoothUtils {

    private static BluetoothUtils instance;

    private final Context context;

    private BluetoothUtils(Context context) {
        this.context = context;
    }

    public static synchronized BluetoothUtils getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** The phone's adapter, or null on a phone without Bluetooth. */
    public BluetoothAdapter getBluetoothAdapter() {
        return getAdapter(context);
    }

    public boolean isBluetoothIsEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** True when the phone has Bluetooth LE and an adapter for it. */
    public static boolean isBluetoothLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getAdapter(context) != null;
    }

    /** True when a characteristic with these properties can notify. */
    public static boolean isCharacteristicNotify(int properties) {
        return (properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    private static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }
}
