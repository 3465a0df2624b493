/*
 * Holds one lock's state as a plain serialisable record: identity and firmware fields, battery and
 * status, key and fingerprint counts, feature switches, nested records, and the result code and
 * message of a reply. Each getter and setter in this class returns or stores its field as given,
 * with no checks and no copies, so a list handed out is the instance's own. Strings start empty,
 * most switches start true, and the nested objects and lists start null. For equals and hashCode,
 * the serial number alone decides identity.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * 实体锁
 */
public class LockInfo implements Serializable {
    /**
     * The text fields start as the empty string rather than null, so toString and string calls on
     * them work before any setter runs. A setter can still store null here.
     */
    private String userId = "";
    private String id = "";
    private String name = "";
    /**
     * battery and status are plain ints, and their setters apply no range check, so any value
     * passed in is kept.
     */
    private int battery = 0;
    private int status = 0;
    private long latest = 0;//本地：时间极差, 云端：锁端时间
    private long relativeTime = 0;//锁时间-手机系统时间的时间极差：不可取反
    private long activeTime = 0;
    private boolean currentLock = false;
    private String lockSn = "";
    private int keyActive = 0;
    /**
     * Unlike the string fields, prompt has no initializer. It stays null until setPrompt runs, and
     * toString then prints it as null.
     */
    private Prompt prompt;
    private String currentVersion = "";
    private String newVersion = "";
    private int careRemote = 0;
    private int code = 0;
    private String msg = "";
    /**
     * Starts at 1, unlike the other int fields, which all start at 0.
     */
    private int wifiRssi = 1;
    private boolean firmware_update = false;
    private boolean powerUnknown = false;
    private boolean display = false;
    private String descript = "";
    private int showType = 0;
    private int lockType = 0;
    private int lockMode = 0;
    private int safeLock = 0;
    private int remoteAuth = 0;
    private long operatorId = 0;//操作者id
    private int pwdFlag = 0;//锁端密码标志
    private int keyLimit = 0;//锁端存储钥匙最大.
    private int keyCount = 0;//锁端现有钥匙数量.
    private int fingerLimit = 0;//锁端指纹最大量
    private int fingerCount = 0;//锁端现有指纹数量
    private int verifyFlag = 0;//是否是第一次验证
    private String bindDevice = "";//绑定设备（配置网络界面用）

    /**
     * Both lists, and the time zone and hotspot objects below, start null. Readers must test for
     * null before iterating them or reading through them.
     */
    private ArrayList<UnlockRecord> unlockRecords;
    private ArrayList<KeyInfo> keyInfos;
    private TimeXone timeZone;
    private Hotspot hotspot;

    /**
     * The switches in this group and in the next one all default to true, so a freshly built
     * instance reports each of these features as on until a setter turns it off.
     */
    private boolean openSound = true;//开启声音
    private boolean isWifiEnable = true;//是否开启wifi
    private boolean openRemote = true;//远程授权开关 默认开启
    private boolean openLockRemind = true;//开启门锁提醒： 默认开启 true;
    private boolean pwdGuideConfig = true;//密码向导是否配置
    private boolean isSetAp = true;//是否设置自动开关门 默认打开
    private boolean verifySuperPwd = true;//验证高级管理员密码是否正确
    private boolean isActive = true;//此锁是否激活的
    private boolean openUserPwd = true;//开启用户密码功能
    private boolean isUploadLogList = true;//是否上传日志
    private boolean phoneVerify = true;//手机重复验证支持true支持 false不支持 默认ture
    private boolean initSet = true;//是否初始化管控
    private boolean achromatopsiaOpen = true;//色盲模式
    private boolean thiefPry = true;//防撬
    private boolean isDev = true;//调试菜单 默认打开
    private boolean authSafeDistance = true;//公里认证功能是否打开

    private boolean fingerEnable=true;//指纹功能是否打开
    private boolean cardEnable=true;//卡功能是否打开
    private boolean phoneEnable=true;//手机功能是否打开
    private boolean backPhoneEnable=true;//远程后台手机功能是否打开

    /**
     * setLockSysSet stores any int. Nothing in this class limits the field to the two values its
     * comment lists, so callers comparing it against 0 or 1 must handle other values themselves.
     */
    private int lockSysSet = 0;//锁端配置锁控制：值有两个：0关闭:(反锁，自动锁门，遥控器，防撬，自动开门，固件更新)/1开启
    private int sysSetOptParamID = 0;//操作锁控制需要的标识
    private int updFlag=0;//是否可以更新锁的标志：0.不能；1.可以
    private int submitType=0;//提交方式：0节点提交; 1.终点提交
    private int keyExit=0;//判断钥匙是否存在

    public int getKeyExit() {
        return keyExit;
    }

    public void setKeyExit(int keyExit) {
        this.keyExit = keyExit;
    }

    public int getSubmitType() {
        return submitType;
    }

    public void setSubmitType(int submitType) {
        this.submitType = submitType;
    }

    public int getUpdFlag() {
        return updFlag;
    }

    public void setUpdFlag(int updFlag) {
        this.updFlag = updFlag;
    }

    public boolean isFingerEnable() {
        return fingerEnable;
    }

    public void setFingerEnable(boolean fingerEnable) {
        this.fingerEnable = fingerEnable;
    }

    public boolean isCardEnable() {
        return cardEnable;
    }

    public void setCardEnable(boolean cardEnable) {
        this.cardEnable = cardEnable;
    }

    public boolean isPhoneEnable() {
        return phoneEnable;
    }

    public void setPhoneEnable(boolean phoneEnable) {
        this.phoneEnable = phoneEnable;
    }

    public boolean isBackPhoneEnable() {
        return backPhoneEnable;
    }

    public void setBackPhoneEnable(boolean backPhoneEnable) {
        this.backPhoneEnable = backPhoneEnable;
    }

    public boolean isAuthSafeDistance() {
        return authSafeDistance;
    }

    public void setAuthSafeDistance(boolean authSafeDistance) {
        this.authSafeDistance = authSafeDistance;
    }

    public boolean isOpenUserPwd() {
        return openUserPwd;
    }

    public void setOpenUserPwd(boolean openUserPwd) {
        this.openUserPwd = openUserPwd;
    }

    public boolean isOpenRemote() {
        return openRemote;
    }

    public void setOpenRemote(boolean openRemote) {
        this.openRemote = openRemote;
    }

    /**
     * This pair, named CloseCheck, is the only accessor for the openLockRemind field. No getter or
     * setter carries that field's own name.
     */
    public boolean isCloseCheck() {
        return openLockRemind;
    }

    public void setCloseCheck(boolean openLockRemind) {
        this.openLockRemind = openLockRemind;
    }

    /**
     * Likewise, this pair is the only accessor for pwdGuideConfig.
     */
    public boolean isPwdWizardConfigured() {
        return pwdGuideConfig;
    }

    public void setPwdWizardConfigured(boolean pwdGuideConfig) {
        this.pwdGuideConfig = pwdGuideConfig;
    }

    /**
     * For boolean fields declared with an is prefix, the accessors drop the prefix. That gives
     * isSetAp with setSetAp here, and the same pattern for isActive, isUploadLogList, isDev and
     * isWifiEnable.
     */
    public boolean isSetAp() {
        return isSetAp;
    }

    public void setSetAp(boolean setAp) {
        isSetAp = setAp;
    }

    public boolean isVerifySuperPwd() {
        return verifySuperPwd;
    }

    public void setVerifySuperPwd(boolean verifySuperPwd) {
        this.verifySuperPwd = verifySuperPwd;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public boolean isUploadLogList() {
        return isUploadLogList;
    }

    public void setUploadLogList(boolean uploadLogList) {
        isUploadLogList = uploadLogList;
    }

    public boolean isPhoneVerify() {
        return phoneVerify;
    }

    public void setPhoneVerify(boolean phoneVerify) {
        this.phoneVerify = phoneVerify;
    }

    public boolean isInitSet() {
        return initSet;
    }

    public void setInitSet(boolean initSet) {
        this.initSet = initSet;
    }

    public boolean isAchromatopsiaOpen() {
        return achromatopsiaOpen;
    }

    public void setAchromatopsiaOpen(boolean achromatopsiaOpen) {
        this.achromatopsiaOpen = achromatopsiaOpen;
    }

    public boolean isThiefPry() {
        return thiefPry;
    }

    public void setThiefPry(boolean thiefPry) {
        this.thiefPry = thiefPry;
    }

    public boolean isDev() {
        return isDev;
    }

    public void setDev(boolean dev) {
        isDev = dev;
    }

    public boolean isOpenSound() {
        return openSound;
    }

    public void setOpenSound(boolean openSound) {
        this.openSound = openSound;
    }

    public int getSysSetOptParamID() {
        return sysSetOptParamID;
    }

    public void setSysSetOptParamID(int sysSetOptParamID) {
        this.sysSetOptParamID = sysSetOptParamID;
    }

    public int getLockSysSet() {
        return lockSysSet;
    }

    public void setLockSysSet(int lockSysSet) {
        this.lockSysSet = lockSysSet;
    }

    public boolean isWifiEnable() {
        return isWifiEnable;
    }

    public void setWifiEnable(boolean wifiEnable) {
        isWifiEnable = wifiEnable;
    }

    public cn.quaravio.silk.bean.TimeXone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(cn.quaravio.silk.bean.TimeXone timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Returns the stored object, or null if setHotspot never ran; nothing here creates a default.
     */
    public Hotspot getHotspot() {
        return hotspot;
    }

    public void setHotspot(Hotspot hotspot) {
        this.hotspot = hotspot;
    }

    public int getPwdFlag() {
        return pwdFlag;
    }

    public void setPwdFlag(int pwdFlag) {
        this.pwdFlag = pwdFlag;
    }

    public int getKeyLimit() {
        return keyLimit;
    }

    /**
     * Neither setKeyLimit nor setKeyCount compares the two fields, so a count above the limit is
     * stored as given. The finger limit and finger count behave the same way.
     */
    public void setKeyLimit(int keyLimit) {
        this.keyLimit = keyLimit;
    }

    public int getKeyCount() {
        return keyCount;
    }

    public void setKeyCount(int keyCount) {
        this.keyCount = keyCount;
    }

    public int getFingerLimit() {
        return fingerLimit;
    }

    public void setFingerLimit(int fingerLimit) {
        this.fingerLimit = fingerLimit;
    }

    public int getFingerCount() {
        return fingerCount;
    }

    public void setFingerCount(int fingerCount) {
        this.fingerCount = fingerCount;
    }

    public int getVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(int verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(long operatorId) {
        this.operatorId = operatorId;
    }

    public String getBindDevice() {
        return bindDevice;
    }

    public void setBindDevice(String bindDevice) {
        this.bindDevice = bindDevice;
    }

    public int getRemoteAuth() {
        return remoteAuth;
    }

    public void setRemoteAuth(int remoteAuth) {
        this.remoteAuth = remoteAuth;
    }

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int lockMode) {
        this.lockMode = lockMode;
    }

    public int getSafeLock() {
        return safeLock;
    }

    public void setSafeLock(int safeLock) {
        this.safeLock = safeLock;
    }

    public boolean isPowerUnknown() {
        return powerUnknown;
    }

    public void setPowerUnknown(boolean powerUnknown) {
        this.powerUnknown = powerUnknown;
    }

    public long getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(long activeTime) {
        this.activeTime = activeTime;
    }

    public long getRelativeTime() {
        return relativeTime;
    }

    public void setRelativeTime(long relativeTime) {
        this.relativeTime = relativeTime;
    }

    public int getShowType() {
        return showType;
    }

    public void setShowType(int showType) {
        this.showType = showType;
    }

    public String getDescript() {
        return descript;
    }

    public void setDescript(String descript) {
        this.descript = descript;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public int getWifiRssi() {
        return wifiRssi;
    }

    public void setWifiRssi(int wifiRssi) {
        this.wifiRssi = wifiRssi;
    }

    public boolean isFirmware_update() {
        return firmware_update;
    }

    public void setFirmware_update(boolean firmware_update) {
        this.firmware_update = firmware_update;
    }

    /**
     * Returns the list held by this instance, not a copy. Adding or removing entries through it
     * changes this lock's records, and it is null until setUnlockRecords runs.
     */
    public ArrayList<UnlockRecord> getUnlockRecords() {
        return unlockRecords;
    }

    /**
     * Keeps the caller's list by reference, so later changes the caller makes to that list show up
     * here as well.
     */
    public void setUnlockRecords(ArrayList<UnlockRecord> unlockRecords) {
        this.unlockRecords = unlockRecords;
    }

    /**
     * Like getUnlockRecords, hands back the live list, or null if it was never set.
     */
    public ArrayList<KeyInfo> getKeyInfos() {
        return keyInfos;
    }

    public void setKeyInfos(ArrayList<KeyInfo> keyInfos) {
        this.keyInfos = keyInfos;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getCareRemote() {
        return careRemote;
    }

    public void setCareRemote(int careRemote) {
        this.careRemote = careRemote;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getLockSn() {
        return lockSn;
    }

    /**
     * lockSn is the only field that equals and hashCode read. Changing it on an instance already
     * stored in a HashSet, or used as a HashMap key, leaves the instance filed under the old hash,
     * so lookups then miss it.
     */
    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public int getKeyActive() {
        return keyActive;
    }

    public void setKeyActive(int keyActive) {
        this.keyActive = keyActive;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Prompt getPrompt() {
        return prompt;
    }

    public void setPrompt(Prompt prompt) {
        this.prompt = prompt;
    }

    public int getBattery() {
        return battery;
    }

    /**
     * Stores the value as given, with no clamping or range check.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLatest() {
        return latest;
    }

    public void setLatest(long latest) {
        this.latest = latest;
    }

    public boolean isCurrentLock() {
        return currentLock;
    }

    public void setCurrentLock(boolean currentLock) {
        this.currentLock = currentLock;
    }

    /**
     * Prints identity, status, counts, and the nested prompt and lists, each through its own
     * toString, with null fields shown as null. Left out of the output are the switches from
     * openSound onward, lockSysSet and the four int fields after it, timeZone and hotspot.
     */
    @Override
    public String toString() {
        return "LockInfo{" +
                "userId='" + userId + '\'' +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", battery=" + battery +
                ", status=" + status +
                ", latest=" + latest +
                ", relativeTime=" + relativeTime +
                ", activeTime=" + activeTime +
                ", currentLock=" + currentLock +
                ", lockSn='" + lockSn + '\'' +
                ", keyActive=" + keyActive +
                ", prompt=" + prompt +
                ", currentVersion='" + currentVersion + '\'' +
                ", newVersion='" + newVersion + '\'' +
                ", careRemote=" + careRemote +
                ", code=" + code +
                ", msg='" + msg + '\'' +
                ", wifiRssi=" + wifiRssi +
                ", firmware_update=" + firmware_update +
                ", powerUnknown=" + powerUnknown +
                ", display=" + display +
                ", descript='" + descript + '\'' +
                ", showType=" + showType +
                ", lockType=" + lockType +
                ", lockMode=" + lockMode +
                ", safeLock=" + safeLock +
                ", remoteAuth=" + remoteAuth +
                ", operatorId=" + operatorId +
                ", pwdFlag=" + pwdFlag +
                ", keyLimit=" + keyLimit +
                ", keyCount=" + keyCount +
                ", fingerLimit=" + fingerLimit +
                ", fingerCount=" + fingerCount +
                ", verifyFlag=" + verifyFlag +
                ", bindDevice='" + bindDevice + '\'' +
                ", unlockRecords=" + unlockRecords +
                ", keyInfos=" + keyInfos +
                '}';
    }

    /**
     * Two instances are equal when their serial numbers are equal, whatever their other fields
     * hold, so ArrayList contains and indexOf match a lock by serial alone. Because of the
     * getClass comparison, an instance of a subclass never equals a plain LockInfo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LockInfo lockInfo = (LockInfo) o;
        // Objects.equals counts two null serials as equal and never throws. Two instances that
        // both still hold the default serial also compare equal.
        return Objects.equals(lockSn, lockInfo.lockSn);
    }

    @Override
    public int hashCode() {
        // Hashes the serial alone, so equal instances always share a hash, as hash-based sets and
        // maps require. A null serial hashes without throwing.
        return Objects.hash(lockSn);
    }
}
