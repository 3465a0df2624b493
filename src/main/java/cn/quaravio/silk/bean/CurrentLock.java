/*
 * Holds the user's lock list from the cloud together with the fields of the lock currently shown.
 * ResponseParser.parseCurrentLock fills the scalar fields with Gson from the answer's top-level
 * keys, then hands over the list parsed from the answer's data array through setLockInfos.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户的门锁列表（云端门锁列表应答）及当前显示的门锁：id、lockSn、name 等取自列表中当前那把锁。
 */
public class CurrentLock implements Serializable {

    /**
     * String fields start as "" rather than null, so an answer that lacks one of these keys leaves
     * that field empty after Gson parses it.
     */
    private String id = "";
    private String lockSn = "";
    private String name = "";
    private int status;
    /**
     * The signal value is kept as text here, as the cloud sends it under this key name.
     */
    private String wifi_rssi = "";
    private boolean firmware_update; // 当前门锁有固件更新
    private boolean hasNotic; // 有未读通知
    private int total; // 门锁总数
    /**
     * The answer's key is data, not lockInfos, so Gson leaves this list alone. parseCurrentLock
     * replaces it with the parsed list, which is empty when a successful answer has no data array.
     */
    private ArrayList<LockInfo> lockInfos = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getWifi_rssi() {
        return wifi_rssi;
    }

    public void setWifi_rssi(String wifi_rssi) {
        this.wifi_rssi = wifi_rssi;
    }

    public void setFirmware_update(boolean firmware_update) {
        this.firmware_update = firmware_update;
    }

    public boolean getFirmware_update() {
        return firmware_update;
    }

    public boolean isHasNotic() {
        return hasNotic;
    }

    public void setHasNotic(boolean hasNotic) {
        this.hasNotic = hasNotic;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    /**
     * Returns the live list, so changes made through it show in this object.
     */
    public ArrayList<LockInfo> getLockInfos() {
        return lockInfos;
    }

    public void setLockInfos(ArrayList<LockInfo> lockInfos) {
        this.lockInfos = lockInfos;
    }
}
