/*
 * Runs the app upgrade path end to end with a local JDK HttpServer serving a fixed byte pattern as
 * the APK. The module only asks for UpgradeActivity; the test plays the system's part by building
 * that activity, and then DownloadService, from the intents Robolectric recorded. Results are
 * checked from three sides: the ProgressDialog's buttons, the install intent plus the file in the
 * cache directory, and the events the React context forwards to JavaScript.
 * DownloadService.isDownload is a static flag shared by every test, so setUp clears it and the
 * tests expect it false once a download ends.
 */
package cn.quaravio.silk.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import cn.quaravio.silk.module.module_package.UpgradePackage;
import cn.quaravio.silk.ui.UpgradeActivity;
import cn.quaravio.silk.upgrade.DownloadService;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * "UpgradeModule": upgrade(apkUrl, cancelable) opens UpgradeActivity, which downloads the APK
 * through DownloadService from a server on this machine and hands it to the installer.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeModuleTest {
    /**
     * Filled in setUp with i*31 cut to a byte, so the payload is not all zeros and a truncated or
     * shuffled download fails the array comparison; for example index 9 holds 279 & 0xFF = 23.
     */
    private final byte[] apk = new byte[100_000];
    /**
     * Copy-on-write so events can be appended while the test thread iterates the list.
     */
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private Application app;
    private HttpServer server;
    private String baseUrl;
    private UpgradeModule module;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 31);
        }
        // Port 0 lets the OS pick a free port, read back into baseUrl; only /app/silk-2.0.apk
        // answers 200 with the full payload, and any other path under /app/ gets 404 with no body
        // (length -1).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/app/silk-2.0.apk")) {
                exchange.sendResponseHeaders(200, apk.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(apk);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";

        app = RuntimeEnvironment.getApplication();
        // Drops FileProvider roots cached by earlier tests, through a helper in FileModuleTest, so
        // the install URI is built fresh for this run.
        FileModuleTest.forgetFileProviderRoots();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Every event the module emits to JavaScript is stored here as a name and data pair.
        context.addEventListener((name, data) -> events.add(new Object[] {name, data}));
        for (NativeModule m : new UpgradePackage().createNativeModules(context)) {
            if ("UpgradeModule".equals(m.getName())) {
                module = (UpgradeModule) m;
            }
        }
        // The flag is static and lives on between tests in the same JVM, so it is reset before
        // each one.
        DownloadService.isDownload = false;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void upgradeDownloadsTheApkAndOpensTheInstaller() throws Exception {
        // upgrade only records a start request for UpgradeActivity; nothing runs until
        // startUpgradeActivity builds the activity from that request.
        module.upgrade(baseUrl + "silk-2.0.apk", false);
        startUpgradeActivity(baseUrl + "silk-2.0.apk", false);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // With cancelable false the progress dialog cannot be dismissed by the user.
        assertFalse(shadowOf(dialog).isCancelable());

        runDownloadService();
        // The installer intent is polled for rather than read at once, since the download finishes
        // off the test thread.
        Intent install = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("cn.quaravio.silk.updateFileProvider", uri.getAuthority());
        // The file is saved under cacheDir/upgrade, named after the URL's last path segment, and
        // must match the served bytes exactly.
        assertArrayEquals(apk, read(new File(app.getCacheDir(), "upgrade/silk-2.0.apk")));
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // JS hears the progress in percent, rising to 100.
        List<Integer> progress = new ArrayList<>();
        for (Object[] e : events) {
            assertEquals("LOAD_PROGRESS", e[0]);
            progress.add((Integer) e[1]);
        }
        assertFalse(progress.isEmpty());
        // Strictly rising values mean no percent is sent twice, and the last one must be 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) > progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertFalse(DownloadService.isDownload);
    }

    @Test
    public void anEmptyUrlFailsAndReDownloadTellsJs() {
        module.upgrade("", true);
        UpgradeActivity activity = startUpgradeActivity("", true);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // With cancelable true the negative button still starts hidden and only shows after a
        // failure.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        runDownloadService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

        // Pressing the negative button after the failure sends RE_DOWNLOAD with the failure text
        // and finishes the activity; it is the only event, as no progress was ever sent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals("RE_DOWNLOAD", events.get(0)[0]);
        assertEquals("url is empty", events.get(0)[1]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aServerErrorFailsAndKeepsNoFile() throws Exception {
        module.upgrade(baseUrl + "gone.apk", true);
        startUpgradeActivity(baseUrl + "gone.apk", true);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();

        runDownloadService();
        // The 404 comes back from a real socket, so the test polls for up to 10 s, idling the main
        // looper every 20 ms so posted UI updates run.
        long end = System.currentTimeMillis() + 10_000;
        while (dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // A failed download leaves no partial file and sends no progress event.
        assertFalse(new File(app.getCacheDir(), "upgrade/gone.apk").exists());
        assertTrue(events.isEmpty());
        assertFalse(DownloadService.isDownload);
    }

    /** Starts the screen that upgrade asked for, as the system would. */
    private UpgradeActivity startUpgradeActivity(String url, boolean cancelable) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UpgradeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("apkUrl"));
        // The default is the opposite of the expected value, so a missing extra fails instead of
        // passing by chance.
        assertEquals(cancelable, intent.getBooleanExtra("cancelable", !cancelable));
        // Starting an activity from outside an activity requires FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return Robolectric.buildActivity(UpgradeActivity.class, intent).setup().get();
    }

    /** Runs the service that the screen started, as the system would. */
    private void runDownloadService() {
        Intent service;
        do { // the Application starts its own services first
            service = shadowOf(app).getNextStartedService();
            assertNotNull(service);
        } while (!DownloadService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // startCommand(0, 1) hands the intent to onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
    }

    private Intent waitForStartedActivity() throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        Intent intent;
        // Polls for up to 10 s; the final idle runs main-thread work posted as the installer
        // opened, which the positive-button check after this call relies on.
        while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the installer was not opened", intent);
        return intent;
    }

    /**
     * Reads the whole file in 8 KB chunks; a missing file throws FileNotFoundException, which
     * fails the test.
     */
    private static byte[] read(File file) throws Exception {
        try (InputStream in = new java.io.FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        }
    }
}
