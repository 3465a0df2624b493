/*
 * Exposes Wi-Fi availability, scanning, connecting, disconnecting and the current SSID to
 * JavaScript by delegating to WifiManage, and opens the system Wi-Fi screens. The WifiManage
 * receiver is started in initialize and stopped in invalidate, tying it to the module's lifecycle.
 * From Android 10 setWifiEnable doesn't toggle Wi-Fi itself. Instead it opens the system Wi-Fi
 * panel and parks its promise in mOpenWifiPromise until the activity-result listener resolves it.
 */
package cn.quaravio.silk.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import cn.quaravio.silk.manage.WifiManage;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

import static cn.quaravio.silk.ble.utils.AppLog.LOG_D;
import static cn.quaravio.silk.ble.utils.AppLog.LOG_I;

public class WifiModule extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "WifiModule";
    public static final String MODULE_NAME = "WifiModule";

    private final ReactApplicationContext reactContext;
    private WifiManage wifiManage;
    /**
     * onActivityResult matches this code to pick out the Wi-Fi panel's result from other results
     * delivered to the same listener.
     */
    protected final int ACTIVITY_WIFI_OPEN_REQUESTCODE = 28674;
    /**
     * Holds the promise of the pending Wi-Fi panel request; only one is kept, so a second
     * setWifiEnable call replaces the first.
     */
    private Promise mOpenWifiPromise;

    public WifiModule(@Nonnull ReactApplicationContext context) {
        super(context);
        wifiManage = new WifiManage(context);
        // The listener field's initializer runs before this constructor body, so a non-null
        // listener is registered here.
        context.addActivityEventListener(mActivityEventListener);
        reactContext = context;
    }

    @Override
    public void initialize() {
        super.initialize();
        // Ties WifiManage's receiver to the module lifecycle; invalidate stops it again.
        wifiManage.startReceiver();
    }

    @Override
    public void invalidate() {
        super.invalidate();
        wifiManage.stopReceiver();
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    // 用于接收打开WiFi权限页方法的监听器
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            LOG_D("WifiModule onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
            // Results that arrive while no panel request has been made are ignored.
            if (mOpenWifiPromise == null) {
                return;
            }

            if (requestCode == ACTIVITY_WIFI_OPEN_REQUESTCODE) {
                // RESULT_OK resolves true and any other code, such as the user backing out,
                // resolves false; it reflects the panel's result code, not the actual Wi-Fi state.
                if (resultCode == Activity.RESULT_OK) {
                    mOpenWifiPromise.resolve(true);
                } else {
                    mOpenWifiPromise.resolve(false);
                }
            }
        }
    };

    @ReactMethod
    public void wifiIsAvailable(Promise promise){
        try {
            wifiManage.wifiIsAvailable(promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("wifiIsAvailable", "wifiIsAvailable is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void startSystemWifiView(Promise promise){
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("startSystemWifiView", "Activity doesn't exist");
                return;
            }

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            currentActivity.startActivity(intent);
            // Resolves with 0 as soon as the settings screen is launched, without waiting for the
            // user.
            promise.resolve(0);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("startSystemWifiView", "startSystemWifiView is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void setWifiEnable(boolean enable, Promise promise){
        try {
            // Android10以上需要用户点击打开WiFi权限，先检查是否需要打开WiFi权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Activity currentActivity = getCurrentActivity();
                if (currentActivity == null) {
                    promise.reject("setWifiEnable", "Activity doesn't exist");
                    return;
                }

                // Saved before launching so the result listener can find the promise when the
                // panel returns.
                mOpenWifiPromise = promise;
                // 跳转到设置Wifi页面，弹出页面，等待用户打开Wifi权限，那么需要先把上个点击事件的回调Promise保存起来。
                Intent intent = new Intent(Settings.Panel.ACTION_WIFI);
                currentActivity.startActivityForResult(intent, ACTIVITY_WIFI_OPEN_REQUESTCODE);
            } else {
                // Below Android 10 WifiManage gets the promise as well, and it is resolved with
                // true right after setWifiEnable returns.
                wifiManage.setWifiEnable(enable, promise);
                promise.resolve(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("setWifiEnable", "setWifiEnable is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getWifiList(Promise promise){
        try {
            wifiManage.getWifiList(promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getWifiList", "getWifiList is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 连接Wifi
     *
     * @param ssid     ssid字符串
     * @param password password
     */
    @ReactMethod
    public void connectAP(String ssid, String password, int security, Promise promise) {
        try {
            wifiManage.connectAP(ssid, password, security, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("connectAP", "connectAP is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 断开当前连接
     */
    @ReactMethod
    public void disconnectAP(Promise promise) {
        try {
            wifiManage.disconnectAP(promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("disconnectAP", "disconnectAP is err [ " + e.toString() + " ]");
        }
    }

    @ReactMethod
    public void getCurrentWifiName(Promise promise){
        try {
            // Whatever SSID string WifiManage reports is logged and resolved unchanged.
            String ssid = wifiManage.getConnectWifiSsid(reactContext);
            LOG_I("getCurrentWifiName connectWifiSsid -> " + ssid);

            promise.resolve(ssid);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("getCurrentWifiName", "getCurrentWifiName is err [ " + e.toString() + " ]");
        }
    }
}
