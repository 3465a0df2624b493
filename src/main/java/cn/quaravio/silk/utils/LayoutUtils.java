/*
 * Decides tablet versus phone layouts from the screen size class, read once and cached, and
 * reports whether Bluetooth is on.
 */
package cn.quaravio.silk.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;

import cn.quaravio.silk.base.TApplication;

/**
 * 按设备选择布局：平板与手机，以及蓝牙是否开启
 */
public class LayoutUtils {

    /**
     * -1 means not read yet; isTablet reads it on first use, and later configuration changes are
     * seen only if init runs again.
     */
    private static int screenSize = -1;

    /**
     * 读取屏幕尺寸类别（之后 isTablet 用它）
     */
    public static void init() {
        screenSize = TApplication.getInstance().getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static boolean isTablet() {
        if (screenSize < 0) {
            init();
        }
        // LARGE and XLARGE count as tablet; SMALL and NORMAL count as phone.
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter and is reported as off.
        return adapter != null && adapter.isEnabled();
    }
}
