/*
 * Builds DialogTask records by copying ten given values into a new instance.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.bean.DialogTask;

/**
 * 待显示的提示框（DialogTask）
 */
public class DialogTaskUtils {

    /**
     * @param errorCode    提示的类型（对话框编号）
     * @param performerCmd 引起提示的指令或远程消息类型
     * @param submitBy     提示的来源（2：远程管理钥匙结果）
     */
    public static DialogTask createTask(String userId, String lockSn, String lockName, int errorCode,
                                        int performerCmd, String title, String content, int submitBy,
                                        int valid, int submitType) {
        // Every argument is copied as given, with nothing checked or defaulted, so nulls stay
        // null. Each call returns a new task.
        DialogTask task = new DialogTask();
        task.setUserId(userId);
        task.setLockSn(lockSn);
        task.setLockName(lockName);
        task.setTaskErrorCode(errorCode);
        task.setTaskPerformerCmd(performerCmd);
        task.setTaskTitle(title);
        task.setTaskContent(content);
        task.setTaskSubmitBy(submitBy);
        task.setTaskValid(valid);
        task.setTaskSubmitType(submitType);
        return task;
    }
}
