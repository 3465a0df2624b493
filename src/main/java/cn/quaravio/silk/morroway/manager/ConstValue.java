package cn.quaravio.silk.morroway.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.caltanix.bluetooth_manager_lib.BleParamsOptions;

/**
 * Settings of the bluetooth manager library for NewBleModel.
 */
public class ConstValue {

    /**
     * Connections are made directly and once (autoConnect off): a failed attempt is retried by
     * NewBleModel itself. The library logs its GATT traffic in debuggable builds only.
     */
    public static BleParamsOptions getBleOptions(Context context) {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return new BleParamsOptions.Builder()
                .setDebugMode(debuggable)
                .setAutoConnect(false)
                .build();
    }
}
