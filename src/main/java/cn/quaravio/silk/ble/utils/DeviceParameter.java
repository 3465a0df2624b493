/*
 * Reports device facts from the application context: display metrics, a cached screen-size class,
 * telephony identifiers, build model and manufacturer. It also keeps random UUID installation ids
 * in a private SharedPreferences file. The id methods are synchronized static, so they share the
 * class lock and a read-then-generate step cannot interleave with another id call. PREFS_DEVICE_ID
 * holds the main id, which getDeviceId(boolean) and getDeviceId(0) use. PREFS_DOE_DEVICE_ID holds
 * a second id, which setDeviceId writes and getDeviceId with a nonzero type reads.
 */
package cn.quaravio.silk.ble.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import cn.quaravio.silk.MainApplication;

import java.util.UUID;

public class DeviceParameter {

    // The on-disk database for device ID.
    protected static final String PREFS_FILE = "gank_device_id.xml";

    protected static final String PREFS_DEVICE_ID = "gank_device_id";
    protected static final String PREFS_DOE_DEVICE_ID = "gank_doe_device_id";

    private static DeviceTypes deviceType = null;
    /**
     * -1 marks xdpi as not yet read. The first real value read is cached for the life of the
     * process.
     */
    private static float xdpi = -1;

    public static DisplayMetrics getDisplayMetrics() {
        return MainApplication.getInstance().getResources().getDisplayMetrics();
    }

    public static float getXDPI() {
        // Display metrics are read once; later calls return the cached value even if the display
        // changes.
        if (DeviceParameter.xdpi == -1) {
            DeviceParameter.xdpi = getDisplayMetrics().xdpi;
        }
        return DeviceParameter.xdpi;
    }

    /**
     * The result is cached after the first call. screenLayout is masked down to its size bits:
     * XLARGE and LARGE map to their own types, and small, normal or undefined sizes all become
     * NORMAL.
     */
    public static DeviceTypes getDeviceType() {
        if (deviceType != null) {
            return deviceType;
        }
        Context context = MainApplication.getInstance();
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            deviceType = DeviceTypes.XLARGE;
        } else if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceType = DeviceTypes.LARGE;
        } else {
            deviceType = DeviceTypes.NORMAL;
        }
        return deviceType;
    }

    public static int getDeviceTypeInt() {
        // Always returns 1, whatever getDeviceType reports.
        return 1;
    }

    public static float getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static float getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    public synchronized static String getDeviceId() {
        return getDeviceId(false);
    }

    public synchronized static void setDeviceId(String deviceId){
        // Only the DOE key is written, and apply stores it asynchronously. getDeviceId with a
        // nonzero type reads it back.
        MainApplication.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString(PREFS_DOE_DEVICE_ID, deviceId).apply();
    }

    public synchronized static String getDeviceId(boolean force) {
        SharedPreferences pref = MainApplication.getInstance().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = pref.getString(PREFS_DEVICE_ID, null);

        // A stored id is reused unless it is absent or force is true. A forced call replaces the
        // main id with a new UUID, and commit persists it before the method returns.
        if (id == null || force) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(PREFS_DEVICE_ID, id).commit();
        }

        return id;
    }

    public synchronized static String getDeviceId(int type) {
        String key;
        // Type 0 selects the main id. Any other value, negative included, selects the DOE id.
        if (type == 0) {
            key = PREFS_DEVICE_ID;
        } else {
            key = PREFS_DOE_DEVICE_ID;
        }

        Context context = MainApplication.getInstance();
        SharedPreferences pref = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        String id = pref.getString(key, null);

        // The first call for a key creates and stores its UUID, and later calls return that same
        // value until it is replaced.
        if (id == null ) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(key, id).commit();
        }

        return id;
    }

    public static String getIMEI() {
        // TelephonyManager.getDeviceId and getSubscriberId require the READ_PHONE_STATE
        // permission, and Android throws SecurityException if it is not granted.
        return ((TelephonyManager) MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static String getIMSI() {
        return ((TelephonyManager) MainApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
    }

    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * マルチペインを利用すべきデバイスか否か
     */
    public static boolean isDeviceXLarge() {
        // Uses the cached classification, so LARGE screens do not count here; only XLARGE does.
        return getDeviceType() == DeviceTypes.XLARGE;
    }

    /**
     * Returns true if the trimmed Build.MODEL contains any given name as a case-sensitive
     * substring, for example "SM-G9" matches "SM-G9750". A null array or null model gives false.
     */
    public static boolean isDevice(String... modelnames) {
        String modelName = Stringutils.trim(Build.MODEL);
        if (modelnames != null && modelName != null) {
            for (String name : modelnames) {
                if (modelName.contains(name)) {
                    return true;
                }
            }
        }

        return false;
    }
}
