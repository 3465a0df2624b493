package cn.quaravio.silk.entity;

/**
 * One access point of a Wi-Fi scan as getWifiList hands it to JS (Gson, field names as keys).
 * authMode: 0 open, 1 WEP, 2 WPA/WPA2/WPA3; rssi in dBm; is5G for 4900-5900 MHz.
 */
public class WifiApInfo {

    private String SSID;
    private int authMode;
    private int rssi;
    private boolean is5G;

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setIs5G(boolean is5G) {
        this.is5G = is5G;
    }
}
