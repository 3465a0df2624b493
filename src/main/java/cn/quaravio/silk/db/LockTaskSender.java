/*
 * Queues lock authorisation tasks in lock_net_tasks, keyed by mobile id, lock serial and type.
 * Saving a task whose key already exists overwrites its data in place, so the task keeps its first
 * position in the list that loadTasks returns. add and addTask only forward to saveTask, and
 * deleteTask removes a task by the same three values.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.LockNetTask;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.LOCK_NET_TASKS;

/**
 * 待上传云端的门锁授权数据（SilkPush 逐个上传，成功后删除）。同一手机用户、同一门锁、同一类型只留最新一个。
 */
public class LockTaskSender {

    private static final String KEY = "mobile_id = ? and lock_sn = ? and type = ?";

    public static void saveTask(LockNetTask task) {
        String[] key = {StoreTables.text(task.getMobileId()), StoreTables.text(task.getLockSn()),
                String.valueOf(task.getType())};
        ContentValues values = StoreTables.data(task);
        values.put("mobile_id", key[0]);
        values.put("lock_sn", key[1]);
        values.put("type", task.getType());
        StoreTables.save(LOCK_NET_TASKS, values, KEY, key);
    }

    public static void add(LockNetTask task) {
        saveTask(task);
    }

    public static void addTask(LockNetTask task) {
        saveTask(task);
    }

    /**
     * 手机用户待上传的任务，按保存先后
     */
    public static ArrayList<LockNetTask> loadTasks(String mobileId) {
        // A null orderBy makes StoreTables order by rowid, which is the order of first insertion;
        // later overwrites do not move a task.
        return StoreTables.query(LOCK_NET_TASKS, "mobile_id = ?", new String[]{StoreTables.text(mobileId)}, null,
                LockNetTask.class);
    }

    public static void deleteTask(String mobileId, String lockSn, int type) {
        // The arguments must follow KEY's order of mobile id, serial, type, or nothing matches.
        StoreTables.delete(LOCK_NET_TASKS, KEY,
                new String[]{StoreTables.text(mobileId), StoreTables.text(lockSn), String.valueOf(type)});
    }
}
