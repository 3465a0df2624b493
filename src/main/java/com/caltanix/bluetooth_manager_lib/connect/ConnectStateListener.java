package com.caltanix.bluetooth_manager_lib.connect;

public interface ConnectStateListener {
    /** Called on every change of the link to the device at address. */
    void onConnectStateChanged(String address, ConnectState state);
}
