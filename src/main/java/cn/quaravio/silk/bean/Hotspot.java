/*
 * Holds one hotspot entry as a mutable serializable bean. Its getters and setters read and replace
 * single fields without checks, and fields are declared between the accessors, so declaration
 * order says nothing about use.
 */
package cn.quaravio.silk.bean;

import cn.quaravio.silk.enums.HotSpotOpt;

import java.io.Serializable;

public class Hotspot implements Serializable {

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public HotSpotOpt getHotSpotOpt() {
        return hotSpotOpt;
    }

    public void setHotSpotOpt(HotSpotOpt hotSpotOpt) {
        this.hotSpotOpt = hotSpotOpt;
    }

    public int getPasswordLen() {
        return passwordLen;
    }

    public void setPasswordLen(int passwordLen) {
        this.passwordLen = passwordLen;
    }

    /**
     * passwordLen and ssidLen are stored values, not computed ones. No code here keeps them equal
     * to the lengths of hotSpotPwd or hotSpotName, so a caller that changes one must set the other
     * too.
     */
    private int authMode, status = 100, passwordLen, ssidLen,rssi;//status默认100

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getAuthMode() {
        return authMode;
    }

    public void setAuthMode(int authMode) {
        this.authMode = authMode;
    }

    public int getSsidLen() {
        return ssidLen;
    }

    public void setSsidLen(int ssidLen) {
        this.ssidLen = ssidLen;
    }

    private String hotSpotName, hotSpotPwd;

    /**
     * Starts null, like both strings above, so getHotSpotOpt returns null until setHotSpotOpt
     * runs.
     */
    private HotSpotOpt hotSpotOpt;

    public String getHotSpotName() {
        return hotSpotName;
    }

    public void setHotSpotName(String hotSpotName) {
        this.hotSpotName = hotSpotName;
    }

    public String getHotSpotPwd() {
        return hotSpotPwd;
    }

    public void setHotSpotPwd(String hotSpotPwd) {
        this.hotSpotPwd = hotSpotPwd;
    }
}
