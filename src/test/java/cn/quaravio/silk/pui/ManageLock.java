package cn.quaravio.silk.pui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.api.ApiUrls;
import cn.quaravio.silk.ble.profile.DeviceProfile;
import cn.quaravio.silk.server.LockCloudServer;
import cn.quaravio.silk.service.BluetoothService;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The lock's side of a manage session: the phone (the older BluetoothService in manage mode 3)
 * advertises, this lock connects to its GATT server and writes its answers as BLE frames
 * ([cmd][status][length 2][LCS][DCS][data], 20-byte packets); the screens' commands are the
 * service starts that BluetoothService.sendCommand makes, each handed on to the service. A test
 * holds it as a JUnit @Rule.
 */
public final class ManageLock extends ExternalResource {
    static final String USER_ID = "u3001";
    static final String CERT_ID = "1122334455667788";

    Application app;
    /** Service starts taken from the application but not looked at yet. */
    private final List<Intent> started = new ArrayList<>();
    private ServiceController<BluetoothService> service;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice lock;
    /** The cloud the screens report to: a refused request retries with SystemClock.sleep, which moves the test's clock. */
    private LockCloudServer cloud;

    /** Before each test: the phone is signed in with its key certificate, Bluetooth LE on. */
    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        TestKeyStore.install();
        PrefUtils.putString("user_unique_id", USER_ID);
        PrefUtils.putString("phone_unlock_cert_id_" + USER_ID, CERT_ID);
        cloud = LockCloudServer.start(0);
        ApiUrls.setServerUrl(cloud.url());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).clearStartedServices();
    }

    /** The service a screen started for the lock (ACTION_START) comes up, and the lock connects. */
    void connect() {
        Intent start = nextServiceIntent("cn.quaravio.silk.service.action.START");
        service = Robolectric.buildService(BluetoothService.class, start).create();
        service.startCommand(0, 1);
        idleService();
        idle();
        server = ReflectionHelpers.getField(service.get(), "gattServer");
        characteristic = server.getService(DeviceProfile.SILK_KEY_SERVICE).getCharacteristic(DeviceProfile.SILK_KEY_CHAR1);
        lock = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(server).notifyConnection(lock);
        idle();
    }

    /** A manage session for a screen that was opened on a lock already in manage mode. */
    void connectTo(String lockSn) {
        BluetoothService.startWithLock(app, 3, lockSn);
        connect();
    }

    /** The lock sends cmd with its data (status 0), in 20-byte packets. */
    void answer(int cmd, byte[] data) {
        answer(cmd, 0, data);
    }

    /** The lock sends cmd with a frame status and its data. */
    void answer(int cmd, int status, byte[] data) {
        byte sum = 0;
        for (byte b : data) {
            sum += b;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(cmd);
        frame.write(status);
        frame.write(data.length);
        frame.write(data.length >> 8);
        frame.write(-(data.length + (data.length >> 8)));
        frame.write(-sum);
        frame.write(data, 0, data.length);
        byte[] bytes = frame.toByteArray();
        for (int at = 0; at < bytes.length; at += 20) {
            byte[] packet = Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20));
            shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 1, characteristic, false, false, 0, packet);
        }
        idle();
    }

    /** The next command the screens sent: checks its command word and returns its data. */
    byte[] command(int cmd) {
        Intent intent = nextServiceIntent("cn.quaravio.silk.service.action.COMMAND");
        service.withIntent(intent).startCommand(0, 2);
        idleService();
        Loopers.awaitSent(ReflectionHelpers.getField(service.get(), "bleComm"));
        assertEquals(cmd, intent.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", -1));
        byte[] data = intent.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA");
        return data == null ? new byte[0] : data;
    }

    /** No command is waiting. */
    void noCommand() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent next : started) {
            assertTrue("unexpected command " + next.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", -1),
                    !"cn.quaravio.silk.service.action.COMMAND".equals(next.getAction()));
        }
    }

    /** After each test, once the test's own @After has run. */
    @Override
    protected void after() {
        if (service != null) {
            end(service.get());
            service.destroy();
        }
        TestKeyStore.uninstall();
        Loopers.awaitRequests();
        cloud.stop();
    }

    /** Cancels the Timers of a screen's pages (result countdowns, resends), which outlive a test. */
    static void stopPageTimers(android.support.v4.app.FragmentActivity screen) {
        if (screen == null) {
            return;
        }
        for (android.support.v4.app.Fragment page : screen.getSupportFragmentManager().getFragments()) {
            for (java.lang.reflect.Field field : page.getClass().getDeclaredFields()) {
                if (field.getType() == java.util.Timer.class) {
                    java.util.Timer timer = ReflectionHelpers.getField(page, field.getName());
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
    }

    /** Stops the service's heartbeat and time-out timers, which would otherwise run into later tests. */
    public static void end(BluetoothService service) {
        ReflectionHelpers.callInstanceMethod(service, "cancelTimers");
        java.util.Timer timeout = ReflectionHelpers.getField(service, "timeoutTimer");
        if (timeout != null) {
            timeout.cancel();
        }
    }

    private Intent nextServiceIntent(String action) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent next : started) {
            if (BluetoothService.class.getName().equals(next.getComponent().getClassName())
                    && action.equals(next.getAction())) {
                started.remove(next);
                return next;
            }
        }
        throw new AssertionError("no service start " + action);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the service's own thread has handled what it was given. */
    private void idleService() {
        Looper looper = ReflectionHelpers.getField(service.get(), "looper");
        Loopers.drain(looper);
        assertNotNull(looper);
    }
}
