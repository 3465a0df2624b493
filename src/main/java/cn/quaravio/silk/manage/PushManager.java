/*
 * Bridges push-notification callbacks to the React Native layer. One process-wide instance is kept
 * in mInstance. getInstance lazily creates one with no ReactContext, while each constructor call
 * replaces the shared instance. Click and message callbacks drop empty strings and otherwise
 * forward the text as a named device event through sendEvent, which only logs a warning while
 * reactContext is null. getRegistrationID reads the push service's device id and resolves it to
 * the JS promise.
 */
package cn.quaravio.silk.manage;

import android.content.Context;
import android.text.TextUtils;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.module.module_interface.IPushManager;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * <p>
 * 推送管理器
 * </p>
 */
public class PushManager implements IPushManager {
    private static PushManager mInstance;//当前对象实例
    private ReactContext reactContext;//上下文对象
    private Context context;
    /**
     * 获取当前对象实例
     * @return  对象实例
     */
    public static PushManager getInstance() {
        if (mInstance == null) {
            // Built without a ReactContext, so reactContext and context stay null and sendEvent
            // only warns until a constructor call with a context replaces this instance.
            mInstance = new PushManager(null);
        }
        return mInstance;
    }
    /**
     * react通信需初始化
     */
    public PushManager(ReactContext reactContext) {
        if (reactContext != null) {
            this.reactContext = reactContext;
            this.context = MainApplication.getInstance();
        }
        // Runs even when reactContext is null, so the most recent construction always becomes the
        // shared instance.
        mInstance = this;
    }
    /**
     * 初始化阿里推送SDK
     * @param context 上下文对象
     */
    @Override
    public void initAliPushSDK(Context context) {
        MainApplication.getInstance().initAliPushSDK();
    }

    @Override
    public void getRegistrationID(Promise promise) throws Exception {
        String deviceId = PushServiceFactory.getCloudPushService().getDeviceId();
        AppLog.LOG_I("PushManager getRegistrationID -> " + deviceId);
        // A null or empty id resolves as "" so the JS side always receives a string.
        promise.resolve(TextUtils.isEmpty(deviceId)? "" : deviceId);
    }

    /**
     * 通知栏通知点击事件处理回调
     * <p>
     * 用户点击推送通知后的回调入口
     * </p>
     * @param message 消息字符串
     */
    public void onNoticeHandle(String message) {
        AppLog.LOG_D("PushManager onNoticeHandle message -> " + message);
        if (!TextUtils.isEmpty(message)) {
            sendEvent("silk-notification-click",message);
        } else {
            AppLog.LOG_W("PushManager onNoticeHandle message is err!");
        }
    }
    /**
     * 推送消息处理回调
     */
    public void onReceiveMsg(String message) {
        AppLog.LOG_D("PushManager onReceiveMsg message -> " + message);
        if (!TextUtils.isEmpty(message)){
            sendEvent("OnJPushReceiveMessage",message);
        } else {
            AppLog.LOG_W("PushManager onReceiveMsg message is err!");
        }
    }
    /**
     * 发送事件给HybridApp
     * @param eventName 事件名称
     * @param param     事件参数，一般都是JsonStr
     */
    private void sendEvent(String eventName, String param) {
        if (null != reactContext) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, param);
        } else {
            AppLog.LOG_W("sendEvent reactContext is null！");
        }
    }
}
