/*
 * Describes one user registered on a lock, as a serialisable record of the pending management
 * operation, the user's role and validity flags, counts of each credential kind, and the owning
 * lock's serial. Each accessor stores or returns its field directly, with no checks. lockUserId
 * starts at -1 while the counts start at 0. logDisable is the only boolean that starts true.
 */
package cn.quaravio.silk.bean;

import cn.quaravio.silk.enums.ManageOpt;

import java.io.Serializable;

/**
 * This class does not override equals or hashCode, so list lookups match only the very same
 * instance, not another record with the same lock serial and user id.
 */
public class LockUser implements Serializable {

    /**
     * manageOpt and userEdit have no initializer, so they start as null and 0. A switch on a null
     * manageOpt throws a NullPointerException, so callers must check for null first.
     */
    private ManageOpt manageOpt;
    private boolean keyToUser;
    /**
     * Starts at -1 rather than 0, the only negative default in this class.
     */
    private int lockUserId=-1;
    private int userEdit;
    private int userRole=0;//默认用户：1:高级管理员，2：普通用户（口令开门）
    private int authFlag=0;//用户有效性：0：有效
    private String userName="";
    private int ekeyCount=0;
    private int phoneCount=0;
    private int cardCount=0;
    private int fingerCount=0;
    /**
     * admin is kept apart from userRole, and neither setter updates the other, so the two can
     * disagree.
     */
    private boolean admin=false;
    private boolean timered=false;
    private boolean forbidden =false;
    private boolean logDisable =true;
    private boolean pwdEnable=false;
    private String mobileUserId="";

    private String lockSn = "";
    private int submitBy = 0;

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public int getSubmitBy() {
        return submitBy;
    }

    public void setSubmitBy(int submitBy) {
        this.submitBy = submitBy;
    }

    public String getMobileUserId() {
        return mobileUserId;
    }

    public void setMobileUserId(String mobileUserId) {
        this.mobileUserId = mobileUserId;
    }

    public ManageOpt getManageOpt() {
        return manageOpt;
    }

    public void setManageOpt(ManageOpt manageOpt) {
        this.manageOpt = manageOpt;
    }

    public boolean isKeyToUser() {
        return keyToUser;
    }

    public void setKeyToUser(boolean keyToUser) {
        this.keyToUser = keyToUser;
    }

    public int getUserEdit() {
        return userEdit;
    }

    public void setUserEdit(int userEdit) {
        this.userEdit = userEdit;
    }

    public int getLockUserId() {
        return lockUserId;
    }

    public void setLockUserId(int lockUserId) {
        this.lockUserId = lockUserId;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public int getAuthFlag() {
        return authFlag;
    }

    public void setAuthFlag(int authFlag) {
        this.authFlag = authFlag;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getEkeyCount() {
        return ekeyCount;
    }

    public void setEkeyCount(int ekeyCount) {
        this.ekeyCount = ekeyCount;
    }

    public int getPhoneCount() {
        return phoneCount;
    }

    public void setPhoneCount(int phoneCount) {
        this.phoneCount = phoneCount;
    }

    public int getCardCount() {
        return cardCount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public int getFingerCount() {
        return fingerCount;
    }

    public void setFingerCount(int fingerCount) {
        this.fingerCount = fingerCount;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isTimered() {
        return timered;
    }

    public void setTimered(boolean timered) {
        this.timered = timered;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    public boolean isLogDisable() {
        return logDisable;
    }

    public void setLogDisable(boolean logDisable) {
        this.logDisable = logDisable;
    }

    public boolean isPwdEnable() {
        return pwdEnable;
    }

    public void setPwdEnable(boolean pwdEnable) {
        this.pwdEnable = pwdEnable;
    }
}
