package com.caltanix.bluetooth_manager_lib;

import android.util.Log;

/**
 * Holds the library's settings. Set them before the first connection; until then the defaults of
 * {@link BleParamsOptions.Builder} apply.
 */
public class BleManager {

    private static final String TAG = "BleManager";

    private static BleParamsOptions bleParamsOptions = new BleParamsOptions.Builder().build();

    public static void setBleParamsOptions(BleParamsOptions options) {
        if (options != null) {
            bleParamsOptions = options;
        }
    }

    public static BleParamsOptions getBleParamsOptions() {
        return bleParamsOptions;
    }

    public static void log(String tag, String msg) {
        if (bleParamsOptions.isDebugMode()) {
            Log.d(TAG, tag + ": " + msg);
        }
    }
}
