package cn.quaravio.silk.morroway.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * One device seen by SearchBlueTooth: the device, its signal strength and, when a manufacturer id
 * was asked for, that manufacturer's advertised data (null when it advertised none).
 */
public class SearchResult {
    private final BluetoothDevice device;
    private final int rssi;
    private final byte[] manufacturerData;

    public SearchResult(BluetoothDevice device, int rssi) {
        this(device, rssi, null);
    }

    public SearchResult(BluetoothDevice device, int rssi, byte[] manufacturerData) {
        this.device = device;
        this.rssi = rssi;
        this.manufacturerData = manufacturerData;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }
}
