/*
 * Adds brand, model aliases, the Wi-Fi MAC address and a log line to the inherited DeviceParameter
 * accessors. getModel and getDeviceModel both return getPhoneModel, and getImei returns getIMEI.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.ble.utils.DeviceParameter;

/**
 * 手机设备信息：即 ble/utils/DeviceParameter（设备ID、厂商、屏幕宽度等由它提供），旧页面用到的其余名字在此
 */
public class DeviceUtils extends DeviceParameter {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return getPhoneModel();
    }

    public static String getDeviceModel() {
        return getPhoneModel();
    }

    public static String getImei() {
        return getIMEI();
    }

    /**
     * 无线网卡地址（系统不再提供真实地址时为系统给出的固定值）
     */
    public static String getMacAddress() {
        // Uses the application context, so no screen context is needed. An empty string stands for
        // no Wi-Fi service, no connection info or no address.
        WifiManager wifiManager = (WifiManager) TApplication.getInstance().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    public static void printDeviceInfo() {
        // Screen width and height are cast to int only for this log line.
        LogUtils.info("DeviceUtils", "品牌：" + getBrand() + " 型号：" + getModel() + " 厂商：" + getManufacturer()
                + " 系统：" + Build.VERSION.RELEASE + " 屏幕：" + (int) getScreenWidth() + "x" + (int) getScreenHeight());
    }
}
