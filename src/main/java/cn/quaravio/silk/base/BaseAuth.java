/*
 * Serializable base for an authorization record. It carries a lock serial, mobile id, mode, data,
 * signature, type and creation time. Every field except lockSn starts as an empty string or zero.
 */
package cn.quaravio.silk.base;

import java.io.Serializable;

public abstract class BaseAuth implements Serializable {
    private String lockSn;
    private String mobileId = "";
    private int mode = 0;
    private String data = "";
    private String sign = "";
    private int type = 0;
    private long ctime = 0;

    /**
     * Leaves lockSn null, because it is the only field that has no initializer.
     */
    public BaseAuth(){

    }

    /**
     * mobileId keeps its empty-string default, while type and ctime stay 0 until their setters are
     * called.
     */
    public BaseAuth(String lockSn,int mode,String data,String sign){
        this.lockSn = lockSn;
        this.mode = mode;
        this.data = data;
        this.sign = sign;
    }

    /**
     * Same as the four-argument form, except that mobileId is also set.
     */
    public BaseAuth(String mobileId,String lockSn,int mode,String data,String sign){
        this.mobileId = mobileId;
        this.lockSn = lockSn;
        this.mode = mode;
        this.data = data;
        this.sign = sign;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCtime() {
        return ctime;
    }

    public void setCtime(long ctime) {
        this.ctime = ctime;
    }

    public String getMobileId() {
        return mobileId;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getLockSn() {
        return lockSn;
    }

    public int getMode() {
        return mode;
    }

    public String getData() {
        return data;
    }

    public String getSign() {
        return sign;
    }
}
