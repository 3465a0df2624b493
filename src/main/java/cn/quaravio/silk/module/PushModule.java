package cn.quaravio.silk.module;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.manage.PushManager;
import cn.quaravio.silk.module.module_interface.IPushManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

/**
 * The push channel for JS: registers the device with the push service and tells its registration
 * id. Notification taps and push messages reach JS as events sent by PushManager.
 */
public class PushModule extends ReactContextBaseJavaModule {

    public static final String MODULE_NAME = "PushModule";
    private IPushManager pushManager;

    public PushModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        // The manager made here with the context becomes PushManager.getInstance(), which
        // MainActivity hands tapped notifications to.
        pushManager = new PushManager(reactContext);
    }

    @Override
    @Nonnull
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void initAliPushSDK() {
        try {
            pushManager.initAliPushSDK(getReactApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("initAliPushSDK e -> " + e.toString());
        }
    }

    @ReactMethod
    public void getRegistrationID(Promise promise) {
        try {
            pushManager.getRegistrationID(promise);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("getRegistrationID e -> " + e.toString());
            promise.reject("getRegistrationID", "getRegistrationID is err [ " + e.toString() + " ]");
        }
    }
}
