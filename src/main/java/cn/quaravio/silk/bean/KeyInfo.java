/*
 * Carries the data of one key record as a mutable serializable bean. Each accessor reads or
 * replaces one field with no validation and no cross-field logic, so keeping related fields
 * consistent is left to callers. toString is the only method that reads all fields at once, and it
 * writes them in a fixed order. Serializing an instance also serializes the lockInfos list and
 * every LockInfo in it, so those must be serializable for the write to succeed.
 */
package cn.quaravio.silk.bean;

import cn.quaravio.silk.enums.ManageOpt;

import java.io.Serializable;
import java.util.ArrayList;

public class KeyInfo implements Serializable {
    /**
     * Starts at MANAGE_NORMAL rather than null, so getManageOpt returns a value on a new instance;
     * setManageOpt can still store null.
     */
    private ManageOpt manageOpt = ManageOpt.MANAGE_NORMAL;
    public int getEditCode() {
        return editCode;
    }

    public void setEditCode(int editCode) {
        this.editCode = editCode;
    }

    private int editCode;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    private int taskId = 0;

    public int getRssiBase() {
        return rssiBase;
    }

    public void setRssiBase(int rssiBase) {
        this.rssiBase = rssiBase;
    }

    private int rssiBase;

    public int getLockUserId() {
        return lockUserId;
    }

    public void setLockUserId(int lockUserId) {
        this.lockUserId = lockUserId;
    }

    /**
     * Starts at -1, while the other int fields start at 0, so getLockUserId returns -1 until
     * setLockUserId runs.
     */
    private int lockUserId = -1;

    public boolean isTimered() {
        return timered;
    }

    public void setTimered(boolean timered) {
        this.timered = timered;
    }

    private boolean timered;

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }

    private boolean forbidden;

    public int getKeyAuthFlag() {
        return keyAuthFlag;
    }

    public void setKeyAuthFlag(int keyAuthFlag) {
        this.keyAuthFlag = keyAuthFlag;
    }

    private int keyAuthFlag;

    public int getPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(int passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    private int passwordEnabled;

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    private int operatorId, operatingStatus;

    public int getOperatingStatus() {
        return operatingStatus;
    }

    public void setOperatingStatus(int operatingStatus) {
        this.operatingStatus = operatingStatus;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    private String keyType;

    public boolean isHeadTag() {
        return isHeadTag;
    }

    /**
     * Bean introspection takes property names from the accessors, so isHeadTag() and setHeadTag
     * expose a property named headTag while the field is named isHeadTag. Tools that map by field
     * name and tools that map by accessor therefore see different names.
     */
    public void setHeadTag(boolean headTag) {
        isHeadTag = headTag;
    }

    private boolean isHeadTag;

    public String getKeyCert() {
        return keyCert;
    }

    public void setKeyCert(String keyCert) {
        this.keyCert = keyCert;
    }

    private String keyCert;

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * The same split as headTag applies here: the accessors expose a property named local, but the
     * field is named isLocal.
     */
    public void setLocal(boolean local) {
        isLocal = local;
    }

    private boolean isLocal;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    private String deviceId;

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    private boolean admin;
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    private String msg;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    private int type;

    public String getProducer() {
        return producer;
    }

    public void setProducer(String producer) {
        this.producer = producer;
    }

    private String producer;

    /**
     * Returns the stored list itself, so adding or removing entries through the result changes
     * this KeyInfo. It is null until setLockInfos is called.
     */
    public ArrayList<LockInfo> getLockInfos() {
        return lockInfos;
    }

    /**
     * Keeps the caller's list rather than a copy, so later changes the caller makes to that list
     * show up here too.
     */
    public void setLockInfos(ArrayList<LockInfo> lockInfos) {
        this.lockInfos = lockInfos;
    }

    private ArrayList<LockInfo> lockInfos;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    private String sn;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Only string field with an initializer: it starts as empty text while every other String
     * field starts null.
     */
    private String displayName = "";

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    private long createdDate;

    /**
     * userId is a long here while DialogTask keeps its userId as a String, so moving a value
     * between them needs a conversion that can fail on non-numeric text.
     */
    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    private long userId;

    public String getUserNick() {
        return userNick;
    }

    public void setUserNick(String userNick) {
        this.userNick = userNick;
    }

    private String userNick;

    public String getUserPortrait() {
        return userPortrait;
    }

    public void setUserPortrait(String userPortrait) {
        this.userPortrait = userPortrait;
    }

    private String userPortrait;

    public boolean isAgent() {
        return agent;
    }

    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    private boolean agent;

    public boolean isLoss() {
        return loss;
    }

    public void setLoss(boolean loss) {
        this.loss = loss;
    }

    private boolean loss;

    /**
     * Starts at -1, like lockUserId, so getId returns -1 on an instance whose id was never set.
     */
    private long id = -1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * The underscore names make the bean properties user_name and user_avatar. They are
     * independent of userNick and userPortrait, and nothing here copies one into the other.
     */
    private String user_name;

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    private String user_avatar;

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private int status;

    public ManageOpt getManageOpt() {
        return manageOpt;
    }

    public void setManageOpt(ManageOpt manageOpt) {
        this.manageOpt = manageOpt;
    }

    /**
     * Builds the text by string concatenation, so null fields print as null and lockInfos prints
     * through ArrayList.toString and each LockInfo's own toString. manageOpt prints its constant
     * name unless ManageOpt overrides toString. For example, a new instance gives KeyInfo{id=-1,
     * user_name='null', … lockInfos=null, … manageOpt=MANAGE_NORMAL}.
     */
    @Override
    public String toString() {
        return "KeyInfo{" +
                "id=" + id +
                ", user_name='" + user_name + '\'' +
                ", user_avatar='" + user_avatar + '\'' +
                ", status=" + status +
                ", sn='" + sn + '\'' +
                ", displayName='" + displayName + '\'' +
                ", createdDate=" + createdDate +
                ", userId=" + userId +
                ", userNick='" + userNick + '\'' +
                ", userPortrait='" + userPortrait + '\'' +
                ", agent=" + agent +
                ", loss=" + loss +
                ", lockInfos=" + lockInfos +
                ", type=" + type +
                ", producer='" + producer + '\'' +
                ", msg='" + msg + '\'' +
                ", admin=" + admin +
                ", deviceId='" + deviceId + '\'' +
                ", isLocal=" + isLocal +
                ", keyCert='" + keyCert + '\'' +
                ", keyType='" + keyType + '\'' +
                ", isHeadTag=" + isHeadTag +
                ", operatorId=" + operatorId +
                ", operatingStatus=" + operatingStatus +
                ", passwordEnabled=" + passwordEnabled +
                ", keyAuthFlag=" + keyAuthFlag +
                ", timered=" + timered +
                ", forbidden=" + forbidden +
                ", lockUserId=" + lockUserId +
                ", rssiBase=" + rssiBase +
                ", taskId=" + taskId +
                ", editCode=" + editCode +
                ", manageOpt=" + manageOpt +
                '}';
    }
}
