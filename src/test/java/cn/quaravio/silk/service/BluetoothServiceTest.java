package cn.quaravio.silk.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.quaravio.silk.Loopers;
import cn.quaravio.silk.TestKeyStore;
import cn.quaravio.silk.ble.ble.CommBLE;
import cn.quaravio.silk.ble.profile.DeviceProfile;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.bean.TimeOutTask;
import cn.quaravio.silk.db.LockTaskStore;
import cn.quaravio.silk.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The older peripheral service in manage mode (3): it advertises the phone's cert id with the lock's
 * serial, hands the lock's answers to the manage screens (SYSTEM_P_MANAGE_CMD_OPT) and sends their
 * commands; its heartbeat keeps the lock awake and warns before the manage session times out.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String USER_ID = "u2001";
    private static final String CERT_ID = "1122334455667788";
    private static final String LOCK_SN = "A1B2C3D4E5F6";

    private Application app;
    private ServiceController<BluetoothService> service;
    private BluetoothGattServer server;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothDevice lock;

    @Before
    public void setUp() {
        TestKeyStore.install();
        app = RuntimeEnvironment.getApplication();
        PrefUtils.putString("user_unique_id", USER_ID);
        PrefUtils.putString("phone_unlock_cert_id_" + USER_ID, CERT_ID);
        PrefUtils.putString("manage_lock_sn", LOCK_SN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);

        // Lock management starts the service for one lock in mode 3, as the manage screens do
        // (the application's start has queued SilkPush before).
        shadowOf(app).clearStartedServices();
        BluetoothService.startWithLock(app, 3, LOCK_SN);
        service = Robolectric.buildService(BluetoothService.class, shadowOf(app).getNextStartedService()).create();
        service.startCommand(0, 1);
        idle();
        AdvertiseData data = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData();
        assertArrayEquals(Stringutils.hex2Byte(CERT_ID + LOCK_SN), data.getManufacturerSpecificData().get(34817));
        // Its foreground notice is posted on a channel that exists, as startForeground needs from Android 8.
        String channel = shadowOf(service.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(channel, app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        shadowOf(Looper.getMainLooper()).idle();

        server = ReflectionHelpers.getField(service.get(), "gattServer");
        characteristic = server.getService(DeviceProfile.SILK_KEY_SERVICE).getCharacteristic(DeviceProfile.SILK_KEY_CHAR1);
        lock = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(server).notifyConnection(lock);
    }

    @After
    public void tearDown() {
        cn.quaravio.silk.pui.ManageLock.end(service.get());
        service.destroy();
        TestKeyStore.uninstall();
    }

    @Test
    public void theLocksAnswerGoesToTheScreenAndTheScreensCommandToTheLock() throws Exception {
        byte[] users = {1, 2, 3};
        shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 1, characteristic, false, false, 0, frame(0x52, users));
        Intent result = lastBroadcast("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT");
        assertEquals(0x52, result.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", 0));
        assertArrayEquals(users, result.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA"));
        assertTrue(result.getBooleanExtra("cn.quaravio.silk.P_MANAGE_RESPONSE", false));

        byte[] name = "Tom".getBytes();
        BluetoothService.sendCommand(app, 3, 0x55, name);
        deliverNextIntent();
        awaitValue(frame(0x55, name));
    }

    @Test
    public void commandsHandedOverTogetherReachTheLockOneAfterAnother() throws Exception {
        // Every packet the phone notifies is recorded; none goes out while the test holds the gate.
        CommBLE comm = ReflectionHelpers.getField(service.get(), "bleComm");
        CommBLE.CommBLECallback phone = comm.mCommBLECB;
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        Object gate = new Object();
        comm.setCommBleCallBack((CommBLE.CommBLECallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CommBLE.CommBLECallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onSendSinglePkg")) {
                        synchronized (gate) {
                            sent.add(((byte[]) args[0]).clone());
                        }
                    }
                    return method.invoke(phone, args);
                }));
        touchedNow();

        // A heartbeat and a second screen command while the first frame is still being sent:
        // each waits for the last packet of the one before.
        synchronized (gate) {
            BluetoothService.sendCommand(app, 3, 0x51, new byte[]{1});
            deliverNextIntent();
            ReflectionHelpers.callInstanceMethod(service.get(), "checkHeartbeatTimeout");
            BluetoothService.sendCommand(app, 3, 0x9B, new byte[]{2, 3});
            deliverNextIntent();
        }
        long end = System.currentTimeMillis() + 5000;
        while (sent.size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Loopers.awaitSent(comm);
        assertArrayEquals(new byte[][]{frame(0x51, new byte[]{1}), frame(0x87, new byte[0]), frame(0x9B, new byte[]{2, 3})},
                sent.toArray(new byte[0][]));
    }

    @Test
    public void aCommandHandedOverWhileTheLocksAnswerComesInWaitsForItsLastPacket() throws Exception {
        byte[] users = new byte[30];
        Arrays.fill(users, (byte) 7);
        byte[] answer = frame(0x52, users);
        shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 1, characteristic, false, false, 0, Arrays.copyOf(answer, 20));
        BluetoothService.sendCommand(app, 3, 0x55, "Tom".getBytes());
        deliverNextIntent();
        shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 2, characteristic, false, false, 0, Arrays.copyOfRange(answer, 20, answer.length));

        assertArrayEquals(users, lastBroadcast("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT").getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA"));
        awaitValue(frame(0x55, "Tom".getBytes()));
    }

    @Test
    public void aCommandHandedOverWhileTheLockIsAwayGoesOnceItIsBackAndTheLaterOnesFollow() throws Exception {
        // The lock drops the link and the user taps meanwhile: the command waits for the lock, then
        // it, the next command and the heartbeat go out in turn.
        shadowOf(server).notifyDisconnection(lock);
        BluetoothService.sendCommand(app, 3, 0x17, new byte[0]);
        deliverNextIntent();
        Thread.sleep(200);   // the lock stays away for a few ticks of the BLE send timer
        shadowOf(server).notifyConnection(lock);
        BluetoothService.sendCommand(app, 3, 0x51, new byte[]{1});
        deliverNextIntent();

        awaitValue(frame(0x17, new byte[0]));
        awaitValue(frame(0x51, new byte[]{1}));
        Loopers.awaitSent(ReflectionHelpers.getField(service.get(), "bleComm"));
        touchedNow();
        ReflectionHelpers.callInstanceMethod(service.get(), "checkHeartbeatTimeout");
        awaitValue(frame(0x87, new byte[0]));
    }

    @Test
    public void heartbeatKeepsTheLockAwakeThenWarnsAndEndsTheSession() throws Exception {
        TimeOutTask task = touchedNow();
        // Touched within the heartbeat period: the lock gets heartbeat 0x87.
        ReflectionHelpers.callInstanceMethod(service.get(), "checkHeartbeatTimeout");
        awaitValue(frame(0x87, new byte[0]));
        Loopers.awaitSent(ReflectionHelpers.getField(service.get(), "bleComm"));

        // Idle longer than 110 s: the screen is warned (116, 117) and the short time-out starts.
        task.setLcd_utime(System.currentTimeMillis() - 120000L);
        LockTaskStore.saveTask(task);
        ReflectionHelpers.callInstanceMethod(service.get(), "checkHeartbeatTimeout");
        Intent warning = lastBroadcast("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT");
        assertEquals(116, warning.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", 0));
        assertArrayEquals(new byte[]{117, 0}, warning.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA"));
        assertEquals(10000L, LockTaskStore.getTask(LOCK_SN).getTime_out_tag());

        // Still no answer within the short time-out: the lock leaves manage mode (0x1F) and the
        // screen hears 114 with code 3248.
        ReflectionHelpers.callInstanceMethod(service.get(), "checkHeartbeatTimeout");
        awaitValue(frame(0x1F, new byte[0]));
        Intent exit = lastBroadcast("cn.quaravio.silk.SYSTEM_P_MANAGE_CMD_OPT");
        assertEquals(114, exit.getIntExtra("cn.quaravio.silk.P_MANAGE_CMD", 0));
        assertArrayEquals(new byte[]{(byte) 0xB0, 0x0C}, exit.getByteArrayExtra("cn.quaravio.silk.P_MANAGE_DATA"));
    }

    @Test
    public void aSigningFailureIsToldToTheScreensUnderTheNameTheyListenFor() {
        TestKeyStore.uninstall();   // a phone whose key store makes no key pair
        byte[] count = {1, 2, 3, 4, 5, 6, 7, 8};
        shadowOf(server).notifyOnCharacteristicWriteRequest(lock, 1, characteristic, false, false, 0, frame(192, count));
        Intent failure = lastBroadcast("cn.quaravio.silk.system.action.LOCAL_UNLOCK");
        assertTrue(failure.getStringExtra("cn.quaravio.silk.LOCAL_UNLOCK_RESULT_INFO").contains("0102030405060708"));
    }

    /** The lock's manage task as the lock's last answer leaves it: touched now, 110 s time-out. */
    private static TimeOutTask touchedNow() {
        TimeOutTask task = new TimeOutTask();
        task.setLock_sn(LOCK_SN);
        task.setTime_out_tag(110000L);
        task.setLcd_utime(System.currentTimeMillis());
        LockTaskStore.saveTask(task);
        return task;
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    private void deliverNextIntent() {
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        idle();
    }

    /** Waits until the service's own thread has handled what was sent to it. */
    private void idle() {
        Looper looper = ReflectionHelpers.getField(service.get(), "looper");
        Loopers.drain(looper);
    }

    /** Waits for the packet the phone notifies (one packet every 50 ms on the BLE timer). */
    private void awaitValue(byte[] expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!Arrays.equals(expected, characteristic.getValue()) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertArrayEquals(expected, characteristic.getValue());
    }

    /** A BLE frame: cmd, status 0, length (little endian), LCS, DCS, data. */
    private static byte[] frame(int cmd, byte[] data) {
        byte sum = 0;
        for (byte b : data) {
            sum += b;
        }
        byte[] frame = Arrays.copyOf(new byte[]{(byte) cmd, 0, (byte) data.length, (byte) (data.length >> 8),
                (byte) -(data.length + (data.length >> 8)), (byte) -sum}, 6 + data.length);
        System.arraycopy(data, 0, frame, 6, data.length);
        return frame;
    }
}
