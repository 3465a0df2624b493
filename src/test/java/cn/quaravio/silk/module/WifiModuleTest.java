/*
 * Exercises the Wi-Fi module against Robolectric's WifiManager and ConnectivityManager shadows.
 * Scan results are seeded into the shadow, state changes go out as real broadcasts, and network
 * requests are completed by calling the registered callback by hand. setUp registers the module
 * through its package and calls initialize as the host would; tearDown calls invalidate, after
 * which state broadcasts no longer reach JavaScript. Calls that open a screen only work after
 * onHostResume hands the context an activity.
 */
package cn.quaravio.silk.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import cn.quaravio.silk.JsSide.Settled;
import cn.quaravio.silk.module.module_package.WifiPackage;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** "WifiModule": the phone's Wi-Fi (Robolectric's Wi-Fi and connectivity services stand in). */
@RunWith(RobolectricTestRunner.class)
public class WifiModuleTest {
    private final List<Object[]> events = new CopyOnWriteArrayList<>();
    private Application app;
    private ReactApplicationContext context;
    private WifiManager wifiManager;
    private WifiModule module;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts enabled so scans can run; the scan test turns it off later to see the error
        // answer.
        wifiManager.setWifiEnabled(true);
        context = new ReactApplicationContext(app);
        context.addEventListener((name, data) -> events.add(new Object[] {name, data}));
        for (NativeModule m : new WifiPackage().createNativeModules(context)) {
            if ("WifiModule".equals(m.getName())) {
                module = (WifiModule) m;
            }
        }
        // As the host does once the module is registered.
        module.initialize();
    }

    @After
    public void tearDown() {
        module.invalidate();
    }

    @Test
    public void theScanListsEachNetworkWithItsSecurityAndBand() throws Exception {
        // WPA2 is expected to report authMode 2, WEP 1 and an open network 0; 5180 MHz is expected
        // to report is5G true, while 2437 and 5905 MHz report false.
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scanResult("Lock-AP", "[WPA2-PSK-CCMP][ESS]", 2437, -40),
                scanResult("Home", "[WEP][ESS]", 5180, -70),
                scanResult("Guest", "[ESS]", 5905, -80)));

        Settled list = new Settled();
        module.getWifiList(list);
        // The main looper is idled so any work the module posts to the main thread has run before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray array = new JSONArray((String) list.value);
        assertEquals(3, array.length());
        assertNetwork(array.getJSONObject(0), "Lock-AP", 2, -40, false);
        assertNetwork(array.getJSONObject(1), "Home", 1, -70, true);
        assertNetwork(array.getJSONObject(2), "Guest", 0, -80, false);

        Settled available = new Settled();
        module.wifiIsAvailable(available);
        assertEquals(true, available.value);

        // With Wi-Fi off nothing is scanned; the answer says why.
        wifiManager.setWifiEnabled(false);
        Settled off = new Settled();
        module.getWifiList(off);
        shadowOf(Looper.getMainLooper()).idle();
        // With Wi-Fi off the promise resolves, not rejects, with text naming errorCode 1.
        assertEquals("getWifiList errorCode -> 1", off.value);
    }

    @Test
    public void wifiStateChangesReachJsWhileTheModuleLives() {
        // ENABLED is expected to arrive as state on and DISABLING as turning_off; after invalidate
        // a DISABLED broadcast adds no third event.
        sendWifiState(WifiManager.WIFI_STATE_ENABLED);
        sendWifiState(WifiManager.WIFI_STATE_DISABLING);
        List<String> states = new ArrayList<>();
        for (Object[] e : events) {
            assertEquals("onWifiChangeState", e[0]);
            states.add(((ReadableMap) e[1]).getString("state"));
        }
        assertEquals(Arrays.asList("on", "turning_off"), states);

        module.invalidate();
        sendWifiState(WifiManager.WIFI_STATE_DISABLED);
        assertEquals(2, events.size());
    }

    @Test
    public void wifiSettingsAndTheWifiPanelOpenFromTheScreen() {
        // Without a screen there is nothing to open the panel from.
        Settled noScreen = new Settled();
        // With no current activity the call is rejected with code setWifiEnable.
        module.setWifiEnable(true, noScreen);
        assertEquals("setWifiEnable", noScreen.code);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // onHostResume makes this activity the current one that the module starts intents from.
        context.onHostResume(activity);
        Settled settings = new Settled();
        module.startSystemWifiView(settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // startSystemWifiView resolves with 0 once the settings screen has been started.
        assertEquals(0, settings.value);

        Settled result = new Settled();
        module.setWifiEnable(true, result);
        ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.Panel.ACTION_WIFI, panel.intent.getAction());
        // The panel is started for a result, so the promise stays pending until onActivityResult
        // brings that request code; RESULT_OK then resolves it true.
        assertNull(result.value);

        context.onActivityResult(activity, panel.requestCode, Activity.RESULT_OK, null);
        assertEquals(true, result.value);
    }

    @Test
    public void connectApAsksForTheNetworkAndDisconnectApReleasesIt() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("Lock-AP", "[ESS]", 2412, -50)));
        Settled connect = new Settled();
        module.connectAP("Lock-AP", "12345678", 2, connect);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // connectAP registers exactly one network callback and leaves its promise pending.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        assertNull(connect.value);

        // The system has joined the network.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
        // onAvailable on that callback is what resolves the connect promise to true.
        assertEquals(true, connect.value);
        shadowOf(wifiManager).setConnectionInfo(new WifiInfo.Builder()
                .setSsid("Lock-AP".getBytes(StandardCharsets.UTF_8)).build());
        Settled name = new Settled();
        module.getCurrentWifiName(name);
        assertEquals("Lock-AP", name.value);

        Settled disconnect = new Settled();
        module.disconnectAP(disconnect);
        assertEquals(true, disconnect.value);
        // disconnectAP unregisters the callback, leaving none registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    private void sendWifiState(int state) {
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ScanResult's fields are public, so they are set directly; any other field keeps its default.
     */
    private static ScanResult scanResult(String ssid, String capabilities, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    private static void assertNetwork(JSONObject network, String ssid, int authMode, int rssi, boolean is5G)
            throws Exception {
        assertEquals(ssid, network.getString("SSID"));
        assertEquals(authMode, network.getInt("authMode"));
        assertEquals(rssi, network.getInt("rssi"));
        assertEquals(is5G, network.getBoolean("is5G"));
        // Exactly four keys are allowed, so any extra field fails with the whole JSON shown in the
        // message.
        assertEquals(network.toString(), 4, network.length());
    }
}
