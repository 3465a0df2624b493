/*
 * Keeps a stored queue of pending dialog tasks in the DIALOG_TASKS table. Each row holds the task
 * as JSON data, plus user, lock, submitter and command columns used for matching. addTask writes a
 * task keyed on those four columns, and query reads tasks back in row-id order with each row id as
 * the task ID. finishTask and removeDialogTask delete rows and also drop the same tasks from a
 * caller's list. loadDialogTasks and removeDialogTask filter by the static userId, so setUserId
 * must run before them.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;
import android.database.Cursor;

import cn.quaravio.silk.bean.DialogTask;
import cn.quaravio.silk.db.database.DBHelper;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.DIALOG_TASKS;

/**
 * 待显示的提示框队列（DialogTask）：弹框正在显示时新的提示先排队，关掉一个再显示下一个。
 * 任务 ID 即其行号；按门锁读取时，取 setUserId 设定的当前用户的任务。
 */
public class CommandSender {

    /**
     * Current user for the lock-scoped calls; it stays an empty string until setUserId is called.
     */
    private static String userId = "";

    public static void setUserId(String id) {
        userId = StoreTables.text(id);
    }

    /**
     * 加入队列，替换同一用户、同一门锁、同一来源的同一条提示
     */
    public static void addTask(DialogTask task) {
        String where = "user_id = ? and lock_sn = ? and submit_by = ? and performer_cmd = ?";
        String[] args = {StoreTables.text(task.getUserId()), StoreTables.text(task.getLockSn()),
                String.valueOf(task.getTaskSubmitBy()), String.valueOf(task.getTaskPerformerCmd())};
        ContentValues values = StoreTables.data(task);
        // The match arguments are reused as column values, so a later addTask with the same four
        // keys targets this same row.
        values.put("user_id", args[0]);
        values.put("lock_sn", args[1]);
        values.put("submit_by", task.getTaskSubmitBy());
        values.put("performer_cmd", task.getTaskPerformerCmd());
        StoreTables.save(DIALOG_TASKS, values, where, args);
    }

    public static void addDialogTask(DialogTask task) {
        addTask(task);
    }

    /**
     * 用户来自该来源（taskSubmitBy）的提示，按加入先后
     */
    public static ArrayList<DialogTask> queryTasks(String userId, int submitBy) {
        return query("user_id = ? and submit_by = ?", new String[]{StoreTables.text(userId), String.valueOf(submitBy)});
    }

    /**
     * 当前用户在该门锁上来自该来源的提示；结果也填入给出的列表（可为 null）并返回
     */
    public static ArrayList<DialogTask> loadDialogTasks(String lockSn, int submitBy, ArrayList<DialogTask> tasks) {
        ArrayList<DialogTask> loaded = query("user_id = ? and lock_sn = ? and submit_by = ?",
                new String[]{userId, StoreTables.text(lockSn), String.valueOf(submitBy)});
        if (tasks == null) {
            return loaded;
        }
        // Refills the caller's list in place instead of returning a new one, so code holding that
        // list reference sees the loaded tasks.
        tasks.clear();
        tasks.addAll(loaded);
        return tasks;
    }

    /**
     * 删除已显示的提示，也从给出的列表（可为 null）中去掉
     */
    public static void finishTask(int taskId, ArrayList<DialogTask> tasks) {
        StoreTables.delete(DIALOG_TASKS, "_id = ?", new String[]{String.valueOf(taskId)});
        if (tasks != null) {
            // Walks backward so that removing an element does not shift entries not yet checked;
            // every entry with that ID is removed.
            for (int i = tasks.size() - 1; i >= 0; i--) {
                if (tasks.get(i).getTaskId() == taskId) {
                    tasks.remove(i);
                }
            }
        }
    }

    /**
     * 删除当前用户在该门锁上来自该来源的某条提示，也从给出的列表（可为 null）中去掉
     */
    public static void removeDialogTask(String lockSn, int submitBy, int performerCmd, ArrayList<DialogTask> tasks) {
        StoreTables.delete(DIALOG_TASKS, "user_id = ? and lock_sn = ? and submit_by = ? and performer_cmd = ?",
                new String[]{userId, StoreTables.text(lockSn), String.valueOf(submitBy), String.valueOf(performerCmd)});
        if (tasks != null) {
            for (int i = tasks.size() - 1; i >= 0; i--) {
                DialogTask task = tasks.get(i);
                // Matches the lock serial ignoring case, plus the submitter and command; the user
                // is not compared in this list check.
                if (task.getLockSn().equalsIgnoreCase(lockSn) && task.getTaskSubmitBy() == submitBy
                        && task.getTaskPerformerCmd() == performerCmd) {
                    tasks.remove(i);
                }
            }
        }
    }

    private static ArrayList<DialogTask> query(String selection, String[] args) {
        ArrayList<DialogTask> tasks = new ArrayList<>();
        synchronized (DBHelper.class) {
            // Ordering by _id returns tasks in insertion order. Locking on DBHelper.class
            // serializes this read with other code that synchronizes on the same class.
            Cursor cursor = DBHelper.getDbInstance().query(DIALOG_TASKS, new String[]{"_id", "data"}, selection, args,
                    null, null, "_id");
            while (cursor.moveToNext()) {
                DialogTask task = StoreTables.gson.fromJson(cursor.getString(1), DialogTask.class);
                // The row id becomes the task ID, which finishTask later uses to delete exactly
                // this row.
                task.setTaskId(cursor.getInt(0));
                tasks.add(task);
            }
            cursor.close();
        }
        return tasks;
    }
}
