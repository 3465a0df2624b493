package cn.quaravio.silk;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in Robolectric as Android does (the Application, then the launcher activity), then
 * does the JavaScript side's part: calls module methods by name and prints what they settle and the
 * events they emit. Run by the README's "Start" command (not part of the test suite).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Application " + app.getClass().getName() + ", launcher " + launcher.getComponent());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();

        ReactContext context = ((ReactApplication) app).getReactHost().getCurrentReactContext();
        for (NativeModule module : context.getNativeModules()) {
            System.out.println("module " + module.getName() + " -> " + module.getClass().getName());
        }

        JsSide js = new JsSide(context);
        call(js, "SplashScreen", "hide");
        call(js, "PushModule", "getRegistrationID");
        call(js, "PushModule", "initAliPushSDK");
        call(js, "PushModule", "getRegistrationID");
        call(js, "SystemModule", "SHA256", "abc");
        call(js, "SystemModule", "generateRandomKey", 16);
        call(js, "OTPGeneratorModule", "generateOTPForCounter", 1, "12345678901234567890", "HmacSHA1", 6);
        call(js, "SystemModule", "checkFileExists", app.getFilesDir().getPath(), "none.txt");

        // A tapped push notice: PopupPushActivity hands it to the running MainActivity.
        Intent notice = new Intent(app, PopupPushActivity.class).putExtra("title", "远程开锁")
                .putExtra("summary", "门锁请求远程开锁").putExtra("_ALIYUN_NOTIFICATION_ID_", "1").putExtra("taskId", "7");
        PopupPushActivity popup = Robolectric.buildActivity(PopupPushActivity.class, notice).setup().get();
        main.newIntent(org.robolectric.Shadows.shadowOf(popup).getNextStartedActivity());

        for (String event : js.events) {
            System.out.println("event " + event);
        }
    }

    private static void call(JsSide js, String module, String method, Object... args) throws Exception {
        JsSide.Settled settled = js.call(module, method, args);
        System.out.println(module + "." + method + " -> " + (settled == null ? "(no promise)" : settled));
    }
}
