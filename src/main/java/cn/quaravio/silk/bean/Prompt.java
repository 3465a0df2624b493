/*
 * Holds one notice: its type, title, content and digest, a read flag, the lock it concerns, a
 * stored id, and a creation time with separate day and time strings. It also holds posInui, which
 * records where the entry sits among its neighbours using one of the four POSITION constants. The
 * constants are public static, yet instance getters also return them. Every accessor stores and
 * returns its value without checks.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

public class Prompt implements Serializable {

    private String type;
    private String title;
    private String content;
    /**
     * id and noticDataId are separate fields with their own accessors, and neither setter changes
     * the other.
     */
    private int id;
    private String digest;
    private boolean isRead;

    private String lockSn;
    private String lockName;
    private String user_id;
    private int noticDataId;//数据库id
    // POSITION_HEAD 条目在上部
    // POSITION_BODY 条目在中部
    // POSITION_END 条目在底部
    // POSITION_SINGLE 只有一条
    private int posInui;
    /**
     * creatTime is a long kept apart from timeTc and timeTt, so setting one does not update the
     * two strings.
     */
    private long creatTime;
    private String timeTc;//天
    private String timeTt;//时间

    /**
     * This is the getter for the isRead field; the matching setter, setRead, comes further down.
     */
    public boolean isRead() {
        return isRead;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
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

    public int getNoticDataId() {
        return noticDataId;
    }

    public void setNoticDataId(int noticDataId) {
        this.noticDataId = noticDataId;
    }

    public int getPosInui() {
        return posInui;
    }

    public void setPosInui(int posInui) {
        this.posInui = posInui;
    }

    public String getTimeTc() {
        return timeTc;
    }

    public void setTimeTc(String timeTc) {
        this.timeTc = timeTc;
    }

    public String getTimeTt() {
        return timeTt;
    }

    public void setTimeTt(String timeTt) {
        this.timeTt = timeTt;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public long getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(long creatTime) {
        this.creatTime = creatTime;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static final int POSITION_HEAD=0;
    public static final int POSITION_BODY=1;
    public static final int POSITION_END=2;
    public static final int POSITION_SINGLE=3;


    public String getType() {
        return type;
    }

    public void setType(String type) {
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

    public int getPOSITION_HEAD() {
        return POSITION_HEAD;
    }

    public int getPOSITION_BODY() {
        return POSITION_BODY;
    }

    public int getPOSITION_END() {
        return POSITION_END;
    }

    public int getPOSITION_SINGLE() {
        return POSITION_SINGLE;
    }
}
