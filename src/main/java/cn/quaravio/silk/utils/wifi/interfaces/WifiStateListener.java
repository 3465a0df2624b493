package cn.quaravio.silk.utils.wifi.interfaces;

/**
 * One callback per known WiFi state; onStateChange receives the raw int for any other state.
 */
public interface WifiStateListener {


        /**
         * Called when the WiFi is disabled
         */
        void onWifiDisabled();

        /**
         * Called when the WiFi is disabling.
         */
        void onWifiDisabling();

        /**
         * Called when the WiFi is enabling.
         */
        void onWifiEnabling();

        /**
         * Called when the WiFi is enabled
         */
        void onWifiEnabled();

        /**
         * Called when WiFi unknown changes
         * @param wifiState WiFi state
         */
        void onStateChange(int wifiState);

}
