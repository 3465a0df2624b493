package cn.quaravio.silk.utils.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.utils.wifi.interfaces.ShowWifiListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Scans for Wi-Fi networks and hands the results to a ShowWifiListener.
 */
public class WifiConnector {
    private static final String TAG = "WifiConnector";

    /** Wi-Fi is switched off, so nothing can be scanned. */
    public static final int ERROR_WIFI_DISABLED = 1;
    /** The system gave no scan results (e.g. the location permission is missing). */
    public static final int ERROR_NO_RESULTS = 2;

    private final Context context;
    private final WifiManager wifiManager;

    public WifiConnector(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Starts a scan and reports its results once the system has them; when the system refuses a
     * new scan (it limits how often apps scan), the last results are reported at once.
     */
    public void showWifiList(final ShowWifiListener listener) {
        if (!wifiManager.isWifiEnabled()) {
            listener.errorSearchingNetworks(ERROR_WIFI_DISABLED);
            return;
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                context.unregisterReceiver(this);
                deliverResults(listener);
            }
        };
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        if (!wifiManager.startScan()) {
            AppLog.LOG_W(TAG, "startScan refused, reporting the last results");
            context.unregisterReceiver(receiver);
            deliverResults(listener);
        }
    }

    private void deliverResults(ShowWifiListener listener) {
        List<ScanResult> results = wifiManager.getScanResults();
        if (results == null) {
            listener.errorSearchingNetworks(ERROR_NO_RESULTS);
            return;
        }
        listener.onNetworksFound(wifiManager, results);
        JSONArray array = new JSONArray();
        try {
            for (ScanResult result : results) {
                JSONObject item = new JSONObject();
                item.put("SSID", result.SSID);
                item.put("BSSID", result.BSSID);
                item.put("capabilities", result.capabilities);
                item.put("frequency", result.frequency);
                item.put("level", result.level);
                array.put(item);
            }
        } catch (JSONException e) {
            AppLog.LOG_E(TAG, "scan results to json e -> " + e.toString());
        }
        listener.onNetworksFound(array);
    }
}
