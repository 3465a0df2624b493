/*
 * Keeps pending remote-unlock tasks in remote_messages, one row per user and task id, with the
 * lock serial as an extra lookup column. saveMessage is the only method that inserts rows;
 * updateTaskState only rewrites the JSON of a row that exists. Lists and first-match lookups
 * follow the order of first saving, through rowid. Deletions work by task, by lock or by user.
 * save, addMessage, getRemoteMessages, getRemoteMessage, deleteRemoteMessage and removeTask only
 * forward to other methods.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.quaravio.silk.bean.RemoteMessage;
import cn.quaravio.silk.utils.PrefUtils;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.REMOTE_MESSAGES;

/**
 * 待处理的远程开锁任务，按用户与任务 ID 存取，列表按保存先后排列。
 */
public class RemoteMessageStore {

    /**
     * 保存任务，替换同一用户同一任务 ID 的原有记录。消息没有用户 ID 时记在当前登录的用户名下。
     */
    public static void saveMessage(RemoteMessage message) {
        String userId = message.getUserId();
        if (TextUtils.isEmpty(userId)) {
            // A message without a user id is filed under the id stored in preferences as
            // "user_unique_id", so later lookups must use that same id.
            userId = PrefUtils.getString("user_unique_id");
        }
        String[] key = {StoreTables.text(userId), StoreTables.text(message.getTid())};
        ContentValues values = StoreTables.data(message);
        values.put("user_id", key[0]);
        values.put("tid", key[1]);
        // lock_sn is rewritten on every save, so a task saved again with another serial is then
        // found under the new serial.
        values.put("lock_sn", StoreTables.text(message.getLockSn()));
        StoreTables.save(REMOTE_MESSAGES, values, "user_id = ? and tid = ?", key);
    }

    public static void save(RemoteMessage message) {
        saveMessage(message);
    }

    public static void addMessage(RemoteMessage message) {
        saveMessage(message);
    }

    public static ArrayList<RemoteMessage> getMessages(String userId) {
        return StoreTables.query(REMOTE_MESSAGES, "user_id = ?", new String[]{StoreTables.text(userId)}, null,
                RemoteMessage.class);
    }

    public static ArrayList<RemoteMessage> getRemoteMessages(String userId) {
        return getMessages(userId);
    }

    public static int getMessageCount(String userId) {
        // Uses the same condition as getMessages, so the count equals the size of that list.
        return StoreTables.count(REMOTE_MESSAGES, "user_id = ?", new String[]{StoreTables.text(userId)});
    }

    /**
     * 用户在该门锁上的第一个任务，没有时为 null
     */
    public static RemoteMessage getMessage(String lockSn, String userId) {
        // "First" means the earliest inserted, because queryFirst orders by rowid.
        return StoreTables.queryFirst(REMOTE_MESSAGES, "lock_sn = ? and user_id = ?",
                new String[]{StoreTables.text(lockSn), StoreTables.text(userId)}, RemoteMessage.class);
    }

    public static RemoteMessage getRemoteMessage(String lockSn, String userId) {
        return getMessage(lockSn, userId);
    }

    public static RemoteMessage findMessage(String lockSn, String userId, String tid) {
        // All three values must match, so a task now stored under another lock serial is not found
        // by its old serial.
        return StoreTables.queryFirst(REMOTE_MESSAGES, "lock_sn = ? and user_id = ? and tid = ?",
                new String[]{StoreTables.text(lockSn), StoreTables.text(userId), StoreTables.text(tid)},
                RemoteMessage.class);
    }

    public static void removeMessage(String userId, String tid) {
        StoreTables.delete(REMOTE_MESSAGES, "user_id = ? and tid = ?",
                new String[]{StoreTables.text(userId), StoreTables.text(tid)});
    }

    public static void deleteRemoteMessage(String userId, String tid) {
        removeMessage(userId, tid);
    }

    public static void removeTask(String userId, String tid) {
        removeMessage(userId, tid);
    }

    public static void removeByLockSn(String userId, String lockSn) {
        StoreTables.delete(REMOTE_MESSAGES, "user_id = ? and lock_sn = ?",
                new String[]{StoreTables.text(userId), StoreTables.text(lockSn)});
    }

    public static void clear(String userId) {
        StoreTables.delete(REMOTE_MESSAGES, "user_id = ?", new String[]{StoreTables.text(userId)});
    }

    /**
     * 设置任务的状态（0 待处理，1 提交失败/已超时）
     */
    public static void updateTaskState(String tid, String userId, int state) {
        // The state is only inside the JSON, with no column of its own, so the row is decoded,
        // changed and encoded again; a missing task is ignored.
        RemoteMessage message = StoreTables.queryFirst(REMOTE_MESSAGES, "user_id = ? and tid = ?",
                new String[]{StoreTables.text(userId), StoreTables.text(tid)}, RemoteMessage.class);
        if (message != null) {
            message.setMessageStatus(state);
            // Only the data column is written, so user_id, tid and lock_sn stay as they were.
            StoreTables.update(REMOTE_MESSAGES, StoreTables.data(message), "user_id = ? and tid = ?",
                    new String[]{StoreTables.text(userId), StoreTables.text(tid)});
        }
    }
}
