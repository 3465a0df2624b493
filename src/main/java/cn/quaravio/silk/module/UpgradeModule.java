/*
 * Starts UpgradeActivity from JavaScript with an APK URL and a cancelable flag. Static senders let
 * native code push download progress and re-download requests back to JS as "LOAD_PROGRESS" and
 * "RE_DOWNLOAD" events. The constructor stores its context in a static field, so the senders need
 * a constructed module and always use the most recently created context.
 */
package cn.quaravio.silk.module;

import android.content.Intent;

import cn.quaravio.silk.ui.UpgradeActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nonnull;

import static cn.quaravio.silk.ble.utils.AppLog.LOG_W;

public class UpgradeModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "UpgradeModule";
    public static final String MODULE_NAME = "UpgradeModule";

    private static boolean isCancelable = true;
    private static String mApkUrl;
    /**
     * Static so sendProgress and reDownload can emit without a module instance; it is null until
     * the first constructor call.
     */
    private static ReactApplicationContext context;
    private static final String EVENT_NAME = "LOAD_PROGRESS";
    private static final String EVENT_NAME_RE_DOWNLOAD = "RE_DOWNLOAD";

    public UpgradeModule(@Nonnull ReactApplicationContext ctx) {
        super(ctx);
        context = ctx;
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void upgrade(String apkUrl, boolean cancelable) {
        try {
            // The last request is kept in static fields, and the same values also travel to the
            // activity as the "apkUrl" and "cancelable" extras.
            mApkUrl = apkUrl;
            isCancelable = cancelable;
            Intent intent = new Intent(getReactApplicationContext().getApplicationContext(), UpgradeActivity.class);
            intent.putExtra("apkUrl", apkUrl);
            intent.putExtra("cancelable", cancelable);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getReactApplicationContext().getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The integer is emitted as is; calling this before any module is constructed throws
     * NullPointerException on the null context.
     */
    public static void sendProgress(int progress) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_NAME, progress);
    }

    public static void reDownload(String error) {
        LOG_W("reDownload error = " + error);
        // The error text becomes the event payload, after being logged as a warning.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(EVENT_NAME_RE_DOWNLOAD, error);
    }
}
