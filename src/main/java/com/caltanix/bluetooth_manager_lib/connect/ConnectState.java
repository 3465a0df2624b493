package com.caltanix.bluetooth_manager_lib.connect;

/**
 * The state of the link to one device, reported through {@link ConnectStateListener}.
 */
public enum ConnectState {
    /** Not connected: never connected, disconnected, or the connection failed. */
    NORMAL,
    CONNECTING,
    CONNECTED,
    DISCONNECTING
}
