/*
 * Reads and writes typed values in the app's private SharedPreferences file named by
 * Config.USERINFO_FILE_NAME, fetched from the application instance on every call. Writes use
 * apply(), which updates memory at once and saves to disk in the background, so a read right after
 * a put already sees the new value. Besides the generic getters and setters, it wraps fixed keys
 * for the device address, the lock hotspot state and the login area code.
 */
package cn.quaravio.silk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.Config;

import com.yiang.phoneareacode.AreaCodeModel;

/**
 * 应用的偏好设置读写：与 ble/utils/Config 同一文件（"user_info"），用户ID、证书ID等两边共用
 */
public class PrefUtils {

    private static final String PREF_NAME = Config.USERINFO_FILE_NAME;

    private static SharedPreferences prefs() {
        return MainApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 未保存过时为空字符串
     */
    public static String getString(String key) {
        // Because of this default, callers such as getAreaCode test isEmpty() instead of null.
        return prefs().getString(key, "");
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    /**
     * 最近连接的门锁蓝牙地址
     */
    public static void saveDeviceAddress(String address) {
        putString("device_address", address);
    }

    /**
     * 门锁热点开关（管理页面缓存的 "manage_wifi_ap"）
     */
    public static boolean getSetAp(boolean defValue) {
        return prefs().getBoolean("manage_wifi_ap", defValue);
    }

    /**
     * 门锁热点连接状态（门锁 0x1c 指令的结果码）
     */
    public static int getHotspotStatus(int defValue) {
        return getInt("manage_wifi_status", defValue);
    }

    /**
     * putStatus, saveStatus, saveCode and the one-argument putInt all write this same key, which
     * getHotspotStatus reads. putInt(int) and putInt(String, int) differ only in their number of
     * arguments.
     */
    public static void putStatus(int status) {
        putInt("manage_wifi_status", status);
    }

    public static void saveStatus(int status) {
        putStatus(status);
    }

    public static void saveCode(int status) {
        putStatus(status);
    }

    public static void putInt(int status) {
        putStatus(status);
    }

    /**
     * 登录用的国家/地区区号
     */
    public static void saveAreaCode(AreaCodeModel areaCode) {
        // Both keys go through one editor, so they are saved together. A null areaCode throws
        // NullPointerException.
        prefs().edit().putString("area_code_name", areaCode.getName())
                .putString("area_code", areaCode.getCode()).apply();
    }

    /**
     * 未保存过时为 null
     */
    public static AreaCodeModel getAreaCode() {
        String code = getString("area_code");
        // Only the code decides: if the code is missing or empty, null comes back even when a name
        // was saved.
        if (code.isEmpty()) {
            return null;
        }
        return new AreaCodeModel(getString("area_code_name"), code);
    }

    public static AreaCodeModel getSavedAreaCode() {
        return getAreaCode();
    }
}
