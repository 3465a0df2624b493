package cn.quaravio.silk.utils.wifi.interfaces;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import org.json.JSONArray;

/**
 * Scan results arrive either raw with the WifiManager or as JSON; the two overloads differ only by
 * parameter type.
 */
public interface ShowWifiListener {
    /**
     * Called with the WifiManager object.
     */
    void onNetworksFound(WifiManager wifiManager, List<ScanResult> wifiList);

    /**
     * Called with the WiFi scan result in json format.
     */
    void onNetworksFound(JSONArray jsonArray);

    /**
     * Called with a specific error code in case of error.
     */
    void errorSearchingNetworks(int errorCode);

}
