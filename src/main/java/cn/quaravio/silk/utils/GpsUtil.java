/*
 * Checks whether location is switched on and opens the system location settings screen so the user
 * can turn it on.
 */
package cn.quaravio.silk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * GPS（定位服务）状态与设置页
 */
public class GpsUtil {

    /**
     * 定位服务是否开启：GPS或网络定位任一开启即可
     */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        // Either provider being enabled counts as on, so network-only location mode also returns
        // true.
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 打开系统定位设置页，返回时以requestCode回调onActivityResult
     */
    public static void openGPS(Activity activity, int requestCode) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // The settings screen reports no choice back, so the new state is known only by calling
        // isOPen again once the result for requestCode arrives.
        activity.startActivityForResult(intent, requestCode);
    }
}
