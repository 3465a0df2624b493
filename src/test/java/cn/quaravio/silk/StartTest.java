/*
 * Robolectric tests that start the app as Android does, through the launcher intent into
 * MainActivity, then check the React host it builds. They cover modules registered by name and
 * kept or rebuilt on configuration changes, push registration and tapped notices reaching JS as
 * events, and old logs pruned at start. All three tests share launch, host and rootView, and
 * JsSide plays the JavaScript caller and records the emitted events.
 */
package cn.quaravio.silk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.ViewGroup;

import cn.quaravio.silk.ble.utils.FileCache;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.ReactContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

/** The app's start as Android starts it: the Application, then MainActivity through its launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Every module the Application's packages register, by the name JS calls it. */
    private static final String[] MODULES = {"Networking", "BlobModule", "SplashScreen", "OTPGeneratorModule",
            "PeripheralBleModule", "SystemModule", "PushModule", "UpgradeModule", "DOEModule", "WifiModule",
            "BleModule", "FileModule", "TcpSockets"};

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails here if the manifest's launcher stops pointing at MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup drives the activity through create, start, resume and visible, so the tests can
        // read the React context as soon as this returns.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private ReactHost host() {
        return ((ReactApplication) app).getReactHost();
    }

    private static ReactRootView rootView(MainActivity activity) {
        // Relies on the React root view being the first child of the content view.
        return (ReactRootView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void startRegistersEveryModuleByNameAndALocaleChangeRebuildsThem() {
        assertTrue(app instanceof MainApplication);
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();

        ReactContext context = host().getCurrentReactContext();
        for (String name : MODULES) {
            assertNotNull(name, context.getNativeModule(name));
        }
        // Equal sizes mean no module outside MODULES is registered; a new package needs its names
        // added there.
        assertEquals(MODULES.length, context.getNativeModules().size());
        assertSame(activity, context.getCurrentActivity());
        assertEquals("VirboxIotClient", rootView(activity).getJSModuleName());

        // Turning the screen keeps the context; a new locale builds a new one, modules made again.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        // Idling the main looper runs the work the change posted before the context is compared.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(context, host().getCurrentReactContext());

        Configuration chinese = new Configuration(turned);
        chinese.setLocale(Locale.SIMPLIFIED_CHINESE);
        controller.configurationChange(chinese);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        ReactContext rebuilt = host().getCurrentReactContext();
        // A locale change, unlike the orientation change, yields a new context with freshly made
        // modules, still bound to the same activity.
        assertNotSame(context, rebuilt);
        assertNotSame(context.getNativeModule("SystemModule"), rebuilt.getNativeModule("SystemModule"));
        assertSame(activity, rebuilt.getCurrentActivity());
    }

    @Test
    public void pushRegistrationAndATappedNoticeReachJsOnce() throws Exception {
        ActivityController<MainActivity> controller = launch();
        JsSide js = new JsSide(host().getCurrentReactContext());

        // JS asks for the push id: none before it registers the device.
        assertEquals("", js.call("PushModule", "getRegistrationID").value);
        js.call("PushModule", "initAliPushSDK");
        String id = (String) js.call("PushModule", "getRegistrationID").value;
        // A registered id is 32 lowercase hex characters, while before initAliPushSDK the id is
        // the empty string.
        assertTrue(id, id.matches("[0-9a-f]{32}"));

        // A tapped notice opens PopupPushActivity, which hands it to MainActivity and closes.
        Intent notice = new Intent(app, PopupPushActivity.class)
                .putExtra("title", "远程开锁")
                .putExtra("summary", "门锁请求远程开锁")
                .putExtra("_ALIYUN_NOTIFICATION_ID_", "101")
                .putExtra("taskId", "7");
        PopupPushActivity popup = Robolectric.buildActivity(PopupPushActivity.class, notice).setup().get();
        Intent forwarded = Shadows.shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        // The popup finishes itself after forwarding, and the forwarded intent carries the
        // notice's extras as JSON under extraMap.
        assertTrue(popup.isFinishing());
        String extraMap = forwarded.getStringExtra("extraMap");
        assertEquals("7", new JSONObject(extraMap).getString("taskId"));

        // MainActivity (single task) gets it as a new intent; the same notice twice is sent once.
        controller.newIntent(forwarded);
        controller.newIntent(forwarded);
        // Each event is recorded as its name, a space, then its data, here the extraMap JSON.
        assertEquals(Collections.singletonList("silk-notification-click " + extraMap), js.events);

        // A notice with neither title nor summary is handed on with its extras.
        Intent bare = new Intent(app, PopupPushActivity.class).putExtra("_ALIYUN_NOTIFICATION_ID_", "102");
        PopupPushActivity bareNotice = Robolectric.buildActivity(PopupPushActivity.class, bare).setup().get();
        controller.newIntent(Shadows.shadowOf(bareNotice).getNextStartedActivity());
        // With no title or summary, the JSON holds only the notice id, and it is the second event
        // recorded.
        assertEquals("silk-notification-click {\"_ALIYUN_NOTIFICATION_ID_\":\"102\"}", js.events.get(1));

        // A cold start by the notice hands it to JS as the launch option noticeData.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        // A cold start receives the notice through the launch intent instead of newIntent, and JS
        // sees it in the root view's initial properties.
        assertEquals(extraMap, rootView(cold).getAppProperties().getString("noticeData"));
    }

    @Test
    public void startRemovesLogsOlderThan15DaysAndTheTempLogs() throws Exception {
        // One day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        File logDir = new File(FileCache.getAppDirectory() + "Log/");
        File doeDir = new File(app.getFilesDir(), "doe/DOE/log");
        File tempDir = new File(logDir, "TEMP");
        // An earlier start, where JS opened the DOE: the DOE keeps its log of the calls in its folder.
        launch();
        new JsSide(host().getCurrentReactContext()).call("DOEModule", "doeInit", "/doe");
        assertTrue(tempDir.mkdirs());
        // Ages of 16 and 14 days straddle the 15-day limit: the 16-day files should go and the
        // 14-day ones stay.
        File oldLog = touch(new File(logDir, "2024-01-01"), 16 * day);
        File youngLog = touch(new File(logDir, "2024-01-03"), 14 * day);
        File oldDoe = touch(new File(doeDir, "doe-old.log"), 16 * day);
        File youngDoe = touch(new File(doeDir, "doe-young.log"), 14 * day);
        touch(new File(tempDir, "part.log"), 0);

        // Granted only before the second launch, the start whose pruning is checked.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();

        // Removal may finish after launch returns, so the test polls up to 10 s for TEMP to vanish
        // before checking the rest.
        long end = System.currentTimeMillis() + 10_000;
        while (tempDir.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(tempDir.exists());
        // The expected order is old log, young log, old DOE log, young DOE log.
        assertEquals(Arrays.asList(false, true, false, true),
                Arrays.asList(oldLog.exists(), youngLog.exists(), oldDoe.exists(), youngDoe.exists()));
    }

    private static File touch(File file, long age) throws Exception {
        // createNewFile returns false for an existing file, so a file left over from another run
        // fails the test here.
        assertTrue(file.createNewFile());
        // Backdates the modification time by age milliseconds; an age of 0 leaves it at now.
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        return file;
    }
}
