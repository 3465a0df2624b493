/*
 * Carries one remote message, which is either a push message parsed by
 * ResponseParser.parseRemoteMessage or one item of the cloud's task list from parseRemoteMessages.
 * Gson maps JSON keys onto these fields by name, so a field that is renamed stops being filled.
 * The class is Serializable, so the same object can also be kept locally as a remote-unlock task.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * 云端推送或拉取的消息，远程开锁任务也用它保存在本地。
 */
public class RemoteMessage implements Serializable {

    /**
     * When the JSON has no type key, this stays 0. That is also what parseRemoteMessage returns
     * for unreadable text, and 0 is not the remote-unlock call value 2.
     */
    private int type; // 推送消息类型，2为远程开锁呼叫
    private String title;
    private String content;
    private String digest;
    private String tid; // 任务ID，十进制数字，兼作通知ID
    private String lockSn;
    private String lockName;
    private String caller; // 呼叫方（门锁编号）
    private String displayName;
    private String dealer; // 处理者的手机钥匙编号
    private String userId;
    private String rand; // 挑战码
    private String code;
    /**
     * Gson fills this only from a key spelled timestampe, exactly as the field is named. Any other
     * spelling leaves it at 0.
     */
    private long timestampe; // 任务产生时间（毫秒）
    /**
     * Defaults to 0, the query-only state, when the JSON does not carry it.
     */
    private int remoteEvent; // 0：只查询任务状态；1：处理结果待提交；2：处理结果已由界面提交
    /**
     * Defaults to 0, meaning pending, when the JSON does not carry it.
     */
    private int messageStatus; // 0：待处理；1：提交失败/已超时
    private int result; // 处理结果，0为同意开锁
    private String signData;
    private String remoteData;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDealer() {
        return dealer;
    }

    public void setDealer(String dealer) {
        this.dealer = dealer;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getTimestampe() {
        return timestampe;
    }

    public void setTimestampe(long timestampe) {
        this.timestampe = timestampe;
    }

    public int getRemoteEvent() {
        return remoteEvent;
    }

    public void setRemoteEvent(int remoteEvent) {
        this.remoteEvent = remoteEvent;
    }

    public int getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(int messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getRemoteData() {
        return remoteData;
    }

    public void setRemoteData(String remoteData) {
        this.remoteData = remoteData;
    }
}
