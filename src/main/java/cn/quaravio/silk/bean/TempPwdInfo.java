/*
 * Holds one temporary password record for a lock: the user and lock serial, the password text, the
 * randomB and counter values, the timing fields and the type. It can be filled in two ways. The
 * eleven-argument constructor sets every field except id, while the no-argument one leaves all
 * fields at Java defaults for setters to fill. id is set only through setId.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

public class TempPwdInfo implements Serializable {
    /**
     * Left at 0 by both constructors until setId runs.
     */
    private int id;
    private String usereId;
    private String lockSn;
    private String tempPwd;
    private int randomB;
    private long counter;
    private int duration;
    private long extend;
    private long effectiveTime;
    private long createTime;
    private String timeLimit;
    private int tempPwdType;


    /**
     * Arguments are assigned in declaration order. duration is an int, while extend, effectiveTime
     * and createTime are longs and timeLimit is a String, so swapping two neighbours of the same
     * type still compiles and goes unnoticed.
     */
    public TempPwdInfo(String usereId, String lockSn, String tempPwd, int randomB, long counter, int duration, long extend, long effectiveTime, long createTime, String timeLimit, int tempPwdType) {

        this.usereId = usereId;
        this.lockSn = lockSn;
        this.tempPwd = tempPwd;
        this.randomB = randomB;
        this.counter = counter;
        this.duration = duration;
        this.extend = extend;
        this.effectiveTime = effectiveTime;
        this.createTime = createTime;
        this.timeLimit = timeLimit;
        this.tempPwdType = tempPwdType;
    }

    /**
     * Leaves the strings null and the numbers 0, unlike the empty-string defaults in LockInfo.
     */
    public TempPwdInfo() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getRandomB() {
        return randomB;
    }

    public void setRandomB(int randomB) {
        this.randomB = randomB;
    }

    public String getUsereId() {
        return usereId;
    }

    public void setUsereId(String usereId) {
        this.usereId = usereId;
    }

    public String getLockSn() {
        return lockSn;
    }

    public void setLockSn(String lockSn) {
        this.lockSn = lockSn;
    }

    public String getTempPwd() {
        return tempPwd;
    }

    public void setTempPwd(String tempPwd) {
        this.tempPwd = tempPwd;
    }

    public long getCounter() {
        return counter;
    }

    public void setCounter(long counter) {
        this.counter = counter;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public long getExtend() {
        return extend;
    }

    public void setExtend(long extend) {
        this.extend = extend;
    }

    public long getEffectiveTime() {
        return effectiveTime;
    }

    public void setEffectiveTime(long effectiveTime) {
        this.effectiveTime = effectiveTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }

    public int getTempPwdType() {
        return tempPwdType;
    }

    public void setTempPwdType(int tempPwdType) {
        this.tempPwdType = tempPwdType;
    }
}
