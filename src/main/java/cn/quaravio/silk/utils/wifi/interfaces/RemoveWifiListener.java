package cn.quaravio.silk.utils.wifi.interfaces;

/**
 * Outcome callbacks for removing a WiFi network; neither carries any detail.
 */
public interface RemoveWifiListener {

    /**
     * Called when the network is removed successfully.
     */
    void onWifiNetworkRemoved();

    /**
     * Called in case of network removal error.
     */
    void onWifiNetworkRemoveError();

}
