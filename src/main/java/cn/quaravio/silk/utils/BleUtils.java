/*
 * Probes the device's Bluetooth LE support. Its checks cover the LE system feature, reached
 * through the MainApplication instance's package manager, and the presence and enabled state of
 * the default adapter. They also check whether an LE advertiser is available. validBLE runs these
 * checks in order and turns the first failure into a numeric code.
 */
package cn.quaravio.silk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;

import cn.quaravio.silk.MainApplication;

public class BleUtils {
    public static boolean isSupportLE() {
        // Needs MainApplication.getInstance() to return the running application.
        if (!MainApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return false;
        else
            return true;
    }

    public static boolean checkBluetoothOpen() {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter means the device has no Bluetooth, which counts the same as Bluetooth
        // being off.
        if (bluetoothAdapter == null)
            return false;
        else if (!bluetoothAdapter.isEnabled())
            return false;
        else
            return true;
    }

    public static boolean isSupportLeAdver() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        if (mBluetoothAdapter.getBluetoothLeAdvertiser() == null)
            return false;
        else
            return true;
    }

    /**
     * 验证当前手机设备是否支持BLE
     */
    public static int validBLE() {
        // Codes: 0 all checks pass, 1 no adapter or Bluetooth off, 2 no LE feature, 3 no LE
        // advertiser. Only the first failing check decides the code.
        int ret = 0;
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Fetched before the checks but used only for code 3; it is null when there is no adapter.
        BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeAdvertiser();
//        判断设备是否支持BLE
        if (bluetoothAdapter == null) {
            return 1;
        } else if (!bluetoothAdapter.isEnabled()) {
            return 1;
        } else if (!MainApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            ret = 2;
        else if (bluetoothLeAdvertiser == null) {
            ret = 3;
        }
        return ret;
    }
}
