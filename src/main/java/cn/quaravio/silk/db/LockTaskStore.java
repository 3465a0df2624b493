/*
 * Keeps one timeout task per lock serial in lock_timeout_tasks, where lock_sn is the primary key
 * and compares without case. saveTask overwrites the row for that serial or inserts it, and
 * getTask reads it back or gives null. saveTimeOutTask and getTimeOutTask only forward.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.TimeOutTask;

import static cn.quaravio.silk.db.StoreTables.LOCK_TIMEOUT_TASKS;

/**
 * 门锁管理的超时任务，每把门锁一个，以门锁编号存取。
 */
public class LockTaskStore {

    public static void saveTask(TimeOutTask task) {
        // A null serial becomes "", so every task without a serial shares a single row.
        String lockSn = StoreTables.text(task.getLock_sn());
        ContentValues values = StoreTables.data(task);
        values.put("lock_sn", lockSn);
        StoreTables.save(LOCK_TIMEOUT_TASKS, values, "lock_sn = ?", new String[]{lockSn});
    }

    public static void saveTimeOutTask(TimeOutTask task) {
        saveTask(task);
    }

    /**
     * 门锁的超时任务，没有时为 null
     */
    public static TimeOutTask getTask(String lockSn) {
        return StoreTables.queryFirst(LOCK_TIMEOUT_TASKS, "lock_sn = ?", new String[]{StoreTables.text(lockSn)},
                TimeOutTask.class);
    }

    public static TimeOutTask getTimeOutTask(String lockSn) {
        return getTask(lockSn);
    }
}
