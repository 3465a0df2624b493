/*
 * Holds one task record as a plain mutable bean. Each field has one getter that returns it and one
 * setter that replaces it, with no checks, no derived values and no link between fields.
 * Implementing Serializable lets a whole instance go through Java object serialization, which
 * works because every field is an int or a String.
 */
package cn.quaravio.silk.bean;

import java.io.Serializable;

public class DialogTask implements Serializable {
    /**
     * Both ints start at 0, the same value Java would give them without an initializer, so a new
     * instance reads as task 0.
     */
    private int taskId = 0, taskSubmitType = 0;
    /**
     * The strings start as empty text rather than null, and userId starts as the text "0", so the
     * getters return non-null values until a setter is handed null. userId is kept as a String
     * here, while the ids beside it are ints.
     */
    private String userId = "0", lockSn = "", lockName = "", taskContent = "", taskTitle = "";
    private int taskErrorCode = 0, taskValid = 0, taskSubmitBy = 0, taskPerformerCmd = 0;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTaskSubmitType() {
        return taskSubmitType;
    }

    public void setTaskSubmitType(int taskSubmitType) {
        this.taskSubmitType = taskSubmitType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getTaskContent() {
        return taskContent;
    }

    public void setTaskContent(String taskContent) {
        this.taskContent = taskContent;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String taskTitle) {
        this.taskTitle = taskTitle;
    }

    public int getTaskErrorCode() {
        return taskErrorCode;
    }

    public void setTaskErrorCode(int taskErrorCode) {
        this.taskErrorCode = taskErrorCode;
    }

    public int getTaskValid() {
        return taskValid;
    }

    public void setTaskValid(int taskValid) {
        this.taskValid = taskValid;
    }

    public int getTaskSubmitBy() {
        return taskSubmitBy;
    }

    public void setTaskSubmitBy(int taskSubmitBy) {
        this.taskSubmitBy = taskSubmitBy;
    }

    public int getTaskPerformerCmd() {
        return taskPerformerCmd;
    }

    public void setTaskPerformerCmd(int taskPerformerCmd) {
        this.taskPerformerCmd = taskPerformerCmd;
    }
}
