package com.caltanix.bluetooth_manager_lib;

/**
 * The settings the library connects with, handed to {@link BleManager#setBleParamsOptions}.
 */
public class BleParamsOptions {

    private final boolean debugMode;
    private final boolean autoConnect;

    private BleParamsOptions(Builder builder) {
        this.debugMode = builder.debugMode;
        this.autoConnect = builder.autoConnect;
    }

    /** Whether the library logs its GATT traffic. */
    public boolean isDebugMode() {
        return debugMode;
    }

    /** The autoConnect argument of connectGatt: false connects directly and once. */
    public boolean isAutoConnect() {
        return autoConnect;
    }

    public static class Builder {
        private boolean debugMode = false;
        private boolean autoConnect = false;

        public Builder setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            this.autoConnect = autoConnect;
            return this;
        }

        public BleParamsOptions build() {
            return new BleParamsOptions(this);
        }
    }
}
