/*
 * Pairs a Bluetooth LE scan result with an int connection state, and exposes three fixed state
 * codes, 0, 1 and 2, through instance getters that callers can compare stats against. setStats
 * stores any int without checking it against these codes.
 */
package cn.quaravio.silk.bean;

import android.bluetooth.le.ScanResult;

import java.io.Serializable;

public class PeripheralModel implements Serializable {
    /**
     * These are instance fields, not static ones, so reading a code requires an object.
     */
    private final int BLE_CONNECTED=0;
    private final int BLE_CONNECTING=1;
    private final int BLE_CONNECT=2;

    public int getBLE_CONNECTED() {
        return BLE_CONNECTED;
    }

    public int getBLE_CONNECTING() {
        return BLE_CONNECTING;
    }

    public int getBLE_CONNECT() {
        return BLE_CONNECT;
    }

    private ScanResult scanResult;
    private int stats;

    public ScanResult getScanResult() {
        return scanResult;
    }

    public void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public int getStats() {
        return stats;
    }

    public void setStats(int stats) {
        this.stats = stats;
    }

    public PeripheralModel() {
    }

}
