/*
 * Tests the BLE native module with Robolectric's Bluetooth shadows acting as the lock.
 * Advertisements are queued on the LE scanner shadow, GATT services are added to the client's
 * shadow, and connection changes and notifications are driven through the shadow or its stored
 * callback. A scan with the options map comes before every connect, because that scan is what
 * gives the module the service and characteristic UUIDs and the manufacturer id. Every promise is
 * recorded in a Settled through call, and every emitted event is kept in parallel name and payload
 * lists that eventStates reads. tearDown invalidates the module after each test.
 */
package cn.quaravio.silk.morroway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.quaravio.silk.JsSide.Settled;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * BleModule as BleModulePackage registers it, with Robolectric's Bluetooth shadows as the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleTest {

    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Full 128-bit forms of the short IDs passed in options, so the services built in connect
     * match what the module looks up; 2902 is the standard Client Characteristic Configuration
     * descriptor that enabling notifications writes to.
     */
    private static final UUID NOTIFY_SERVICE = uuid("e600");
    private static final UUID NOTIFY_CHAR = uuid("e601");
    private static final UUID SEND_SERVICE = uuid("f000");
    private static final UUID SEND_CHAR = uuid("f001");
    private static final UUID CCCD = uuid("2902");

    /**
     * Kept in step with events: eventNames at index i names the event whose payload is events at
     * index i.
     */
    private final List<String> eventNames = new ArrayList<>();
    private final List<ReadableMap> events = new ArrayList<>();
    private Application app;
    private BluetoothAdapter adapter;
    private ReactApplicationContext reactContext;
    private BleModule module;
    private BluetoothGattCharacteristic notifyChar;
    private BluetoothGattCharacteristic sendChar;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // The adapter starts enabled, so scanning and connecting are possible unless a test turns
        // it off.
        shadowOf(adapter).setEnabled(true);
        reactContext = new ReactApplicationContext(app);
        reactContext.addEventListener((name, data) -> {
            eventNames.add(name);
            events.add((ReadableMap) data);
        });
        List<NativeModule> modules = new BleModulePackage().createNativeModules(reactContext);
        // The module is expected first in the package's list; any other first module fails this
        // name check.
        assertEquals("BleModule", modules.get(0).getName());
        module = (BleModule) modules.get(0);
    }

    @After
    public void tearDown() {
        module.invalidate();
    }

    @Test
    public void getBleStatusReportsSupportAndAdapterState() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Expected codes: 0 with LE supported and the adapter on, 2 with the adapter off, 1
        // without the LE feature; the last call still has the adapter off yet gets 1, so missing
        // LE support is reported ahead of adapter state.
        assertEquals(0, call(p -> module.getBleStatus(p)).value);
        shadowOf(adapter).setEnabled(false);
        assertEquals(2, call(p -> module.getBleStatus(p)).value);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(1, call(p -> module.getBleStatus(p)).value);
    }

    @Test
    public void openBleAsksTheUserAndResolvesWithTheAnswer() {
        // With no current activity the call is rejected with E_ACTIVITY_DOES_NOT_EXIST.
        assertEquals("E_ACTIVITY_DOES_NOT_EXIST", call(p -> module.openBle(p)).code);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext.onHostResume(activity);
        Settled open = call(p -> module.openBle(p));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

        // The result sent under request code 1 leaves the promise pending; only the module's own
        // request code settles it, cancel giving 0 and OK giving 1.
        reactContext.onActivityResult(activity, 1, Activity.RESULT_OK, null);
        assertNull(open.value);
        reactContext.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, open.value);
        Settled again = call(p -> module.openBle(p));
        reactContext.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, null);
        assertEquals(1, again.value);
    }

    @Test
    public void scanDevicesEmitsOnlyTheGivenMacWithItsManufacturerData() {
        // An options map with no MAC address is rejected with code scanDevices.
        assertEquals("scanDevices", call(p -> module.scanDevices(new JavaOnlyMap(), 5000, p)).code);

        advertise("AA:BB:CC:DD:EE:02", "LOCK-02");
        advertise(MAC, "LOCK-01");
        // Two locks advertise, but only the one with the given MAC produces an event; its
        // manufacturer bytes come from the record built in advertise.
        Settled scan = scan(MAC);

        assertEquals(1, eventNames.size());
        assertEquals("onDiscoverDevice", eventNames.get(0));
        assertEquals(MAC, events.get(0).getString("mac"));
        assertEquals(-50, events.get(0).getInt("rssi"));
        assertArrayEquals(new int[] {0x0A, 0x0B}, ints(events.get(0).getArray("manufacturerData")));
        // Finding the device ends the scan.
        assertEquals(true, scan.value);
        // No scan callback is left registered once the device is found.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanEndsWithStopSearchOrAfterItsTime() {
        Settled timed = call(p -> module.scanDevices(options("AA:BB:CC:DD:EE:09"), 3000, p));
        // The scan time is 3000 ms: after 2900 ms the promise is still pending, and after 3100 ms
        // the timeout has resolved it true.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2900));
        assertNull(timed.value);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(true, timed.value);

        // A 60 s scan is ended early by stopSearch, which resolves its promise true and removes
        // the scan callback.
        Settled stopped = call(p -> module.scanDevices(options("AA:BB:CC:DD:EE:09"), 60000, p));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        module.stopSearch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, stopped.value);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectDeviceSubscribesTheNotifyCharacteristic() {
        BluetoothGatt gatt = connect(true);

        assertEquals(0, lastState());
        // Subscribing writes ENABLE_NOTIFICATION_VALUE to the descriptor, and state 0 is emitted
        // once the connection is set up.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void connectFailuresAreReported() {
        // A lock whose notify characteristic refuses notifications: bind error.
        BluetoothGatt refused = connect(false);
        // State -1 is emitted when the lock refuses notifications; disConnected drops that link
        // before the next connect.
        assertEquals(-1, lastState());
        module.disConnected(MAC, new Settled());

        // A connection that fails with a status other than the retried ones: connect error, and
        // the client is closed.
        assertEquals(true, call(p -> module.connectDevice(MAC, 1, p)).value);
        BluetoothGatt failed = lastGatt();
        // Status 8 on disconnect gives state -2 and closes the failed client; the refused client
        // from the first connect is closed as well.
        shadowOf(adapter.getRemoteDevice(MAC)).simulateGattConnectionChange(8, BluetoothGatt.STATE_DISCONNECTED);
        assertEquals(-2, lastState());
        assertTrue(shadowOf(failed).isClosed());
        assertTrue(shadowOf(refused).isClosed());
    }

    @Test
    public void sendDataWritesToTheWriteCharacteristic() {
        // Without a connection sendData resolves false rather than rejecting.
        assertEquals(false, call(p -> module.sendData(JavaOnlyArray.of(1, 2, 3), p)).value);

        BluetoothGatt gatt = connect(true);
        assertEquals(true, call(p -> module.sendData(JavaOnlyArray.of(0x5A, 0xA5, 255), p)).value);
        // Each JS number becomes one byte, so 255 is written as 0xFF, and the same bytes end up on
        // the write characteristic.
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, (byte) 0xFF}, shadowOf(gatt).getLatestWrittenBytes());
        assertArrayEquals(new byte[] {0x5A, (byte) 0xA5, (byte) 0xFF}, sendChar.getValue());
    }

    @Test
    public void notificationsAreEmittedAsOnReceiveData() {
        BluetoothGatt gatt = connect(true);
        notifyChar.setValue(new byte[] {0x01, (byte) 0x80, 0x7F});
        // Invoking the stored callback plays the lock's notification.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notifyChar);

        assertEquals("onReceiveData", eventNames.get(eventNames.size() - 1));
        // Bytes are reported unsigned: 0x80 comes back as 128, not -128.
        assertArrayEquals(new int[] {0x01, 0x80, 0x7F}, ints(events.get(events.size() - 1).getArray("value")));
    }

    @Test
    public void disConnectedDropsTheLink() {
        BluetoothGatt gatt = connect(true);
        // On a phone DISCONNECTED comes after disconnect() returns, and only to a client not yet closed.
        BluetoothGattCallback phone = shadowOf(gatt).getGattCallback();
        // Taking the callback off the shadow keeps disconnect() from delivering the event inline;
        // the saved callback is then called by hand only if the module has not closed the client
        // yet.
        shadowOf(gatt).setGattCallback(null);
        assertEquals(true, call(p -> module.disConnected(MAC, p)).value);
        if (!shadowOf(gatt).isClosed()) {
            phone.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }

        // A user disconnect ends with state -3 and the client closed.
        assertEquals(-3, lastState());
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void bluetoothTurnedOffIsReportedAndClosesTheLink() {
        BluetoothGatt gatt = connect(true);
        // STATE_OFF puts -5 among the states and closes the link; a later STATE_ON makes -6 the
        // last state.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(eventStates().contains(-5));
        assertTrue(shadowOf(gatt).isClosed());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-6, lastState());
    }

    /** Scans for the lock (which gives the module its UUIDs), connects, and lets the lock answer. */
    private BluetoothGatt connect(boolean allowNotify) {
        advertise(MAC, "LOCK-01");
        scan(MAC);
        // connectDevice creates a new GATT client on the device, which lastGatt then picks up as
        // the newest.
        assertEquals(true, call(p -> module.connectDevice(MAC, 1, p)).value);
        BluetoothGatt gatt = lastGatt();
        ShadowBluetoothGatt lock = shadowOf(gatt);

        BluetoothGattService notifyService = new BluetoothGattService(NOTIFY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notifyChar = new BluetoothGattCharacteristic(NOTIFY_CHAR, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        notifyService.addCharacteristic(notifyChar);
        BluetoothGattService sendService = new BluetoothGattService(SEND_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sendChar = new BluetoothGattCharacteristic(SEND_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        sendService.addCharacteristic(sendChar);
        // Both services are made discoverable before notifyConnection, so discovery after
        // connecting finds them; notification is allowed only when asked, which the failure test
        // relies on.
        lock.addDiscoverableService(notifyService);
        lock.addDiscoverableService(sendService);
        if (allowNotify) {
            lock.allowCharacteristicNotification(notifyChar);
        }
        lock.notifyConnection(MAC);
        return gatt;
    }

    private BluetoothGatt lastGatt() {
        // Each connectDevice adds a client to the device shadow, so the last one is the one just
        // made.
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    private Settled scan(String mac) {
        Settled scan = call(p -> module.scanDevices(options(mac), 10000, p));
        shadowOf(Looper.getMainLooper()).idle();
        return scan;
    }

    private static JavaOnlyMap options(String mac) {
        // The manufacturer id is given as 3412, its two bytes in the order they appear in the
        // advertisement, while the advertised id reads as 0x1234.
        return JavaOnlyMap.of("macAddress", mac, "advNameMark", "LOCK",
                "notifyServiceUUID", "e600", "notifyCharacteristicUUID", "e601",
                "sendServiceUUID", "f000", "sendCharacteristicUUID", "f001",
                "bleManufacturerId", "3412");
    }

    /** The lock advertises its name and, for manufacturer 0x1234, the data 0A 0B. */
    private void advertise(String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // Record layout: length 5, type 0xFF (manufacturer specific data), id bytes 34 12 in
        // little-endian order, then the data 0A 0B.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[] {5, (byte) 0xFF, 0x34, 0x12, 0x0A, 0x0B});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -50, 0));
    }

    private List<Integer> eventStates() {
        List<Integer> states = new ArrayList<>();
        for (int i = 0; i < events.size(); i++) {
            if (eventNames.get(i).equals("onBleConnectState")) {
                states.add(events.get(i).getInt("state"));
            }
        }
        return states;
    }

    private int lastState() {
        List<Integer> states = eventStates();
        // Throws IndexOutOfBoundsException if no state event was emitted, which fails the test.
        return states.get(states.size() - 1);
    }

    private static int[] ints(ReadableArray array) {
        int[] out = new int[array.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = array.getInt(i);
        }
        return out;
    }

    private static UUID uuid(String shortId) {
        // Puts a 16-bit ID into the Bluetooth base UUID; for example e600 becomes
        // 0000e600-0000-1000-8000-00805f9b34fb.
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private interface Call {
        void run(Promise promise) throws Exception;
    }

    /**
     * Checked exceptions from the call are rethrown as AssertionError so lambdas can be passed;
     * the Settled comes back even if the promise is still pending.
     */
    private static Settled call(Call call) {
        Settled recorder = new Settled();
        try {
            call.run(recorder);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return recorder;
    }
}
