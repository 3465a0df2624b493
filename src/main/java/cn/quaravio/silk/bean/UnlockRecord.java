/*
 * Holds one unlock-record entry, mapped by Gson from the cloud's record list in
 * ResponseParser.parseUnlockRecords. The JSON keys match the field names, so user_name and
 * user_avatar must keep those spellings to be filled.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

/**
 * One entry of a lock's unlock record: when, by whom, and how (type: the kind of key; for types 1
 * and 2 operationType tells the operation).
 */
public class UnlockRecord implements Serializable {

    private long timestamp;
    private String userId;
    private String user_name;
    private String user_avatar;
    /**
     * Defaults to 0 when the entry does not carry it.
     */
    private int type;
    /**
     * Meaningful only for types 1 and 2; for other types it is left as the cloud sent it, or 0.
     */
    private int operationType;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_avatar() {
        return user_avatar;
    }

    public void setUser_avatar(String user_avatar) {
        this.user_avatar = user_avatar;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getOperationType() {
        return operationType;
    }

    public void setOperationType(int operationType) {
        this.operationType = operationType;
    }
}
