/*
 * Hosts the React Native UI and routes push-notification data into it. onCreate shows the splash
 * screen, clears notifications and starts a background sweep of old log files. The inner delegate
 * builds a Fabric root view and passes the launch intent's notification extras to JavaScript as
 * "noticeData". Later notifications arrive through onNewIntent, which drops repeats of the last
 * notification id (kept in lastNotificationId) and hands the rest to PushManager. A locale change
 * rebuilds the React context so the UI reloads.
 */
package cn.quaravio.silk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.FileCache;
import cn.quaravio.silk.manage.PushManager;
import cn.quaravio.silk.utils.FileOperator;
import cn.quaravio.silk.utils.NotificationHelper;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import java.io.File;
import java.util.Arrays;

import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.devio.rn.splashscreen.SplashScreen;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ReactActivity {
    private final static String TAG = "MainActivity";

    /**
     * Set in onCreate and compared in onConfigurationChanged, which relies on onCreate having run
     * so that this is non-null.
     */
    private String mCurrentLocale;

    /**
     * Starts empty, and the duplicate check ignores empty ids, so the first notification always
     * passes.
     */
    private String lastNotificationId = "";

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MyReactDelegate(this, getMainComponentName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the splash is up before the delegate loads the React root
        // view.
        SplashScreen.show(this, true);

        super.onCreate(savedInstanceState);

        AppLog.LOG_I("MainActivity onCreate ...");
        // Holds the locale string, for example "en_US", for later comparison.
        mCurrentLocale = getResources().getConfiguration().locale.toString();

        NotificationHelper.clearNotify(this);

        // Cleanup runs only when the storage permission is granted, and the file work runs on its
        // own thread.
        clearLog();
    }

 // 使用 HmacSHA256 计算 value 的消息认证码，失败时返回 null
 public byte[] hmacsha256(byte[] key,byte[] value){
     try {  
         // 生成一个指定 Mac 算法 的 Mac 对象  
         Mac mac = Mac.getInstance("HmacSHA256");  
         // 用给定密钥初始化 Mac 对象  
         SecretKeySpec secretKey = new SecretKeySpec(key,"HmacSHA256");  
         mac.init(secretKey);  
         // The HmacSHA256 result is always 32 bytes. A null key makes SecretKeySpec throw, which
         // lands in the catch and yields null.
         byte[] res = mac.doFinal(value);
         return res;  
     }catch (Exception e){
         e.printStackTrace();
         return null;
     }
 }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final String newLocale = newConfig.locale.toString();

        // Only a real locale change, such as "en_US" to "zh_CN", rebuilds the React context.
        // Changes that keep the same locale string skip the rebuild.
        if (!mCurrentLocale.equals(newLocale)) {
            mCurrentLocale = newLocale;

            getReactInstanceManager().recreateReactContextInBackground();
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "VirboxIotClient";
    }

    @Override
    protected void onStart() {
        super.onStart();

        AppLog.LOG_I("onStart ...");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AppLog.LOG_I("onStop ...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppLog.LOG_I("onDestroy ...");
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLog.LOG_I("onNewIntent ...");

        // An intent without extras is ignored completely, and PushManager is not called.
        if (null != intent && intent.getExtras() != null) {

            // A JSON string that PopupPushActivity builds from the notification's extra map.
            String extraMap = intent.getExtras().getString("extraMap");
            if (!TextUtils.isEmpty(extraMap)) {
                try {
                    JSONObject jsonObj = new JSONObject(extraMap);
                    AppLog.LOG_I("onNewIntent notification jsonObj.toString(): " + jsonObj.toString());

                    // getString throws JSONException when the id key is missing. The catch below
                    // then skips the duplicate check, but the notice is still forwarded.
                    String notificationId = jsonObj.getString("_ALIYUN_NOTIFICATION_ID_");
                    AppLog.LOG_D("onNewIntent notificationId -> " + notificationId +
                                                        ", lastNotificationId -> " + lastNotificationId);
                    // 同一条通知重复送达时不再处理
                    if ((!TextUtils.isEmpty(notificationId)) && TextUtils.equals(notificationId, lastNotificationId)) {
                        // Returning here skips the logging and the PushManager call for a repeated
                        // notification.
                        return;
                    }

                    lastNotificationId = notificationId;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String title = intent.getExtras().getString("title");
            String summary = intent.getExtras().getString("summary");

            AppLog.LOG_I("onNewIntent title -> " + title);
            AppLog.LOG_I("onNewIntent summary -> " + summary);
            AppLog.LOG_I("onNewIntent extra -> " + extraMap);

            // extraMap is passed through as received and may be null or empty.
            PushManager.getInstance().onNoticeHandle(extraMap);
        }
    }

    /**
     * An inner class, so getIntent() in getLaunchOptions resolves to the enclosing activity's
     * launch intent.
     */
    class MyReactDelegate extends ReactActivityDelegate {
        public MyReactDelegate(Activity activity, @Nullable String mainComponentName) {
            super(activity, mainComponentName);

            AppLog.LOG_I("MainActivity MyReactDelegate ...");
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            // Turns on the Fabric renderer for this root view.
            reactRootView.setIsFabric(true);
            return reactRootView;
        }

        @Override
        protected Bundle getLaunchOptions() {
            AppLog.LOG_I("MainActivity getLaunchOptions ...");
            // 启动 Activity 的 Intent，通知点击时带有通知内容
            Intent intent = getIntent();
            // With no extras the bundle stays empty, so JavaScript sees no "noticeData" key.
            Bundle bundle = new Bundle();
            if (intent != null && intent.getExtras() != null) {
                String title = intent.getExtras().getString("title");
                String summary = intent.getExtras().getString("summary");
                String extra = intent.getExtras().getString("extraMap");

                AppLog.LOG_I("MainActivity getLaunchOptions title -> " + title);
                AppLog.LOG_I("MainActivity getLaunchOptions summary -> " + summary);
                AppLog.LOG_I("MainActivity getLaunchOptions extra -> " + extra);

                // The raw JSON string is passed, or null when the intent had no "extraMap".
                bundle.putString("noticeData", extra); // 传递给 js 的启动参数
            }

            return bundle;
        }
    }

    private void clearLog() {
        int permission = 0;
        try {
            permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // If the permission is missing, the only effect is a warning, and no log files are touched
        // on this launch.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Fifteen days in milliseconds: 24 * 60 * 60 * 1000 * 15 = 1,296,000,000.
                    final long _15DAY = 24L * 60 * 60 * 1000L * 15;
                    try {
                        File dirFile = new File(FileCache.getAppDirectory() + "Log/");
                        // listFiles returns null when the directory is absent. That case is
                        // skipped, so the later directories are still cleaned on that run.
                        File[] logFiles = dirFile.listFiles();
                        if (logFiles != null) {
                            FileOperator.deleteFileByTime(Arrays.asList(logFiles), _15DAY);
                        }

                        // A log directory under internal storage, pruned by the same 15-day age
                        // rule with the same null guard.
                        File doeDirFile = new File(MainApplication.getInstance().getFilesDir().toString() + "/doe/DOE/log");
                        File[] doeLogFiles = doeDirFile.listFiles();
                        if (doeLogFiles != null) {
                            FileOperator.deleteFileByTime(Arrays.asList(doeLogFiles), _15DAY);
                        }

                        File dirTempFile = new File(FileCache.getAppDirectory() + "Log/TEMP/");
                        // The TEMP directory goes to deleteFile with no age limit, unlike the two
                        // directories above.
                        FileOperator.deleteFile(dirTempFile);
                    }
                    catch (Exception e) {
                        // Any exception ends the sweep. For example, a failure while pruning
                        // "Log/" skips the DOE and TEMP steps.
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            AppLog.LOG_W("onCreate no has WRITE_EXTERNAL_STORAGE Permission！");
        }
    }
}
