package com.caltanix.bluetooth_manager_lib.connect;

import java.util.UUID;

/**
 * One operation on a characteristic of the current service, run by
 * {@link BluetoothConnectManager#startSubscribe}: turn its notifications on, or write a value to it.
 */
public class BluetoothSubScribeData {

    public enum Type {
        NOTIFY,
        WRITE
    }

    private final Type type;
    private final UUID characteristicUUID;
    private final byte[] value;

    private BluetoothSubScribeData(Builder builder) {
        this.type = builder.type;
        this.characteristicUUID = builder.characteristicUUID;
        this.value = builder.value;
    }

    public Type getType() {
        return type;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }

    public static class Builder {
        private Type type;
        private UUID characteristicUUID;
        private byte[] value;

        /** Turns on the notifications of this characteristic. */
        public Builder setCharacteristicNotify(UUID uuid) {
            this.type = Type.NOTIFY;
            this.characteristicUUID = uuid;
            this.value = null;
            return this;
        }

        /** Writes value to this characteristic. */
        public Builder setCharacteristicWrite(UUID uuid, byte[] value) {
            this.type = Type.WRITE;
            this.characteristicUUID = uuid;
            this.value = value;
            return this;
        }

        public BluetoothSubScribeData build() {
            return new BluetoothSubScribeData(this);
        }
    }
}
