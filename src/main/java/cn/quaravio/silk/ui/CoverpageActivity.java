/*
 * Splash screen that walks through a chain of runtime permission checks, stores the push
 * registration id and device id in preferences, and then, 1.5 seconds later, sends the user to the
 * main, default or login screen. onCreate and onRequestPermissionsResult follow the same order:
 * phone state, then storage, network state and boot completed. At each step the code either asks
 * for the next missing permission or posts message 0 to the handler. The handler holds the
 * activity only weakly, reads the login flag and the cached user file, opens the next screen and
 * finishes the splash.
 */
package cn.quaravio.silk.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.quaravio.silk.R;
import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.bean.ResponseParser;
import cn.quaravio.silk.frame.BaseActivity;
import cn.quaravio.silk.utils.DeviceUtils;
import cn.quaravio.silk.utils.FileUtils;
import cn.quaravio.silk.utils.PrefUtils;
import cn.quaravio.silk.utils.ToastUtils;

import java.lang.ref.WeakReference;

public class CoverpageActivity extends BaseActivity {

    private final String tag = CoverpageActivity.class.getSimpleName();
    /**
     * Filled from DeviceUtils only once READ_PHONE_STATE is held; of the three, only deviceId is
     * persisted, under phone_device_id.
     */
    private String imei, macAddress, deviceId;
    /**
     * Carries the single delayed routing message; onDestroy clears it.
     */
    private Handler delayHandler = new DelayHandler(this);

    /**
     * Static with a WeakReference, so a message still waiting in the queue does not keep the
     * activity alive through an inner-class reference; if the splash has been collected,
     * handleMessage does nothing.
     */
    private static class DelayHandler extends Handler {
        private final WeakReference<CoverpageActivity> activityRef;

        public DelayHandler(CoverpageActivity activity) {
            activityRef = new WeakReference<CoverpageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Read first; null means the activity is gone, so the message is dropped without
            // routing.
            final CoverpageActivity activity = activityRef.get();
            super.handleMessage(msg);
            if (activity != null) {
                switch (msg.what) {
                    // Message 0 is the only message sent to this handler, always with a 1500 ms
                    // delay.
                    case 0:
                        // A logged-in user skips login. The cache file name is the stored unique
                        // id plus .txt, so id 42 reads 42.txt.
                        if (PrefUtils.getBoolean("is_user_login")) {
                            //恢复推送
                            JPushInterface.resumePush(TApplication.getInstance().getApplicationContext());
                            String content = FileUtils.readFile(activity, PrefUtils.getString("user_unique_id") + ".txt");
                            // A missing or empty cache opens the default page instead of parsing;
                            // ExitActivity deletes this same file on logout.
                            if (content == null || "".equals(content)) {
                                ToastUtils.openDefaultPage(activity);
                            } else {
                                ToastUtils.openMain(activity, ResponseParser.parseCachedUser(content));
                            }
                        } else {
                            ToastUtils.openLogin(activity);
                        }
                        // The splash finishes after every route, so Back does not return to it.
                        activity.finish();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launch only brought an existing task to the front, the splash closes at once so
        // routing is not repeated over screens that are already open.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            setContentView(R.layout.activity_coverpage);
            setTransparentStatusBar();
            // Phone state is checked first because the identifier reads below depend on it; the
            // grant result continues in case 4355.
            if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE})) {
                askPermissions(4355, new String[]{Manifest.permission.READ_PHONE_STATE});
            } else {
                // The push registration id is logged and stored under jpush_register_id.
                String id = JPushInterface.getRegistrationID(TApplication.getInstance().getApplicationContext());
                Log.i(tag, "注册ID:" + id);
                PrefUtils.putString("jpush_register_id", id);
                imei = DeviceUtils.getImei();
                macAddress = DeviceUtils.getMacAddress();
                deviceId = DeviceUtils.getDeviceId();
                PrefUtils.putString("phone_device_id", deviceId);

                //本地安全域状态 初始化为true
                PrefUtils.putBoolean("local_safe_trust_zone", true);

                // The remaining permissions are asked one at a time. The first missing one ends
                // onCreate, and its result continues the chain in onRequestPermissionsResult. When
                // all are held, routing is posted after 1500 ms.
                if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    askPermissions(4353, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE})) {
                    askPermissions(4359, new String[]{Manifest.permission.ACCESS_NETWORK_STATE});
                } else if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED})) {
                    askPermissions(4360, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
                } else {
                    // 通知跳转
                    delayHandler.sendEmptyMessageDelayed(0, 1500);
                }


            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending route message so a destroyed splash cannot open another screen.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * No shared messages are handled here; routing goes through DelayHandler instead.
     */
    @Override
    protected void handleCommonMessage(Message msg) {
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each code resumes the chain from the step after its own permission. 4355 repeats the
        // identifier reads done in onCreate. A denied result posts the routing as well, so the
        // splash screen goes on without asking for the rest.
        switch (requestCode) {
            // Storage result: on a grant, continue with network state and then boot completed; on
            // a denial or an empty result, route anyway.
            case 4353:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE})) {
                        askPermissions(4359, new String[]{Manifest.permission.ACCESS_NETWORK_STATE});
                    } else if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED})) {
                        askPermissions(4360, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
                    } else {
                        delayHandler.sendEmptyMessageDelayed(0, 1500);
                    }
                } else {
                    delayHandler.sendEmptyMessageDelayed(0, 1500);
                }
                break;
            case 4355:
                // Phone state granted: do the same identifier reads as onCreate, then restart the
                // storage, network and boot checks from the beginning.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String id = JPushInterface.getRegistrationID(TApplication.getInstance().getApplicationContext());
                    Log.i(tag, "注册ID:" + id);
                    PrefUtils.putString("jpush_register_id", id);
                    imei = DeviceUtils.getImei();
                    macAddress = DeviceUtils.getMacAddress();
                    deviceId = DeviceUtils.getDeviceId();
                    PrefUtils.putString("phone_device_id", deviceId);

                    if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        askPermissions(4353, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                    } else if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE})) {
                        askPermissions(4359, new String[]{Manifest.permission.ACCESS_NETWORK_STATE});
                    } else if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED})) {
                        askPermissions(4360, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
                    } else {
                        delayHandler.sendEmptyMessageDelayed(0, 1500);
                    }
                } else {
                    delayHandler.sendEmptyMessageDelayed(0, 1500);
                }
                break;
            // Network state result: only boot completed is left to check before routing.
            case 4359:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!hasPermissions(CoverpageActivity.this, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED})) {
                        askPermissions(4360, new String[]{Manifest.permission.RECEIVE_BOOT_COMPLETED});
                    } else {
                        delayHandler.sendEmptyMessageDelayed(0, 1500);
                    }
                } else {
                    delayHandler.sendEmptyMessageDelayed(0, 1500);
                }
                break;
            // Last step: the result is not inspected, and routing is posted whether it was granted
            // or not.
            case 4360:
                delayHandler.sendEmptyMessageDelayed(0, 1500);
                break;
        }
    }

}
