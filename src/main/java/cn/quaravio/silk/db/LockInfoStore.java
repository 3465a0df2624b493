/*
 * Stores locks in the locks table, one row per user, lock serial and submit type. Every write goes
 * through the private save: it builds the lookup columns from the LockInfo, and StoreTables.save
 * updates a matching row or inserts a new one. Lookups pass their key values through
 * StoreTables.text, so a null user or serial matches rows stored with an empty string. Only
 * saveLocks and updateState write the state column; plain save leaves an existing state alone, and
 * a new row gets the column default.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.LockInfo;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.LOCKS;

/**
 * 门锁信息，按用户、门锁编号（不分大小写）与提交方式（"0" 节点提交，"1" 终点提交）存取。
 */
public class LockInfoStore {

    /**
     * Row identity shared by save and findLockInfo, with arguments in the order user, serial,
     * submit type; lock_sn compares without case because of its column collation.
     */
    private static final String KEY = "user_id = ? and lock_sn = ? and submit_type = ?";

    /**
     * 保存门锁信息，替换同一用户、同一门锁、同一提交方式的原有记录
     */
    public static void save(LockInfo lockInfo) {
        save(lockInfo, null);
    }

    public static void saveLockInfo(LockInfo lockInfo) {
        save(lockInfo);
    }

    /**
     * 保存用户的门锁列表（云端列表），各门锁记在该用户名下，状态为 "0"
     */
    public static void saveLocks(String userId, ArrayList<LockInfo> lockInfos) {
        for (LockInfo lockInfo : lockInfos) {
            lockInfo.setUserId(userId);
            // Every listed lock is forced to state "0" even if a row for it already existed; locks
            // with different submit types still stay separate rows.
            save(lockInfo, "0");
        }
    }

    /**
     * 设置用户所有门锁记录的状态
     */
    public static void updateState(String userId, String state) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        StoreTables.update(LOCKS, values, "user_id = ?", new String[]{StoreTables.text(userId)});
    }

    /**
     * A null state leaves the state column out of the values, so an update keeps the stored state.
     */
    private static void save(LockInfo lockInfo, String state) {
        String[] key = {StoreTables.text(lockInfo.getUserId()), StoreTables.text(lockInfo.getLockSn()),
                String.valueOf(lockInfo.getSubmitType())};
        ContentValues values = StoreTables.data(lockInfo);
        values.put("user_id", key[0]);
        values.put("lock_sn", key[1]);
        values.put("submit_type", key[2]);
        if (state != null) {
            values.put("state", state);
        }
        // If several rows already share this key, all of them get the new data, because the update
        // matches every row.
        StoreTables.save(LOCKS, values, KEY, key);
    }

    /**
     * 任一用户名下该门锁、该提交方式的记录（最近保存的一条），没有时为 null
     */
    public static LockInfo load(String lockSn, String submitType) {
        // The user is not in the condition, so rows of all users compete; "_id desc" puts the most
        // recently inserted row first, since _id autoincrements.
        ArrayList<LockInfo> locks = StoreTables.query(LOCKS, "lock_sn = ? and submit_type = ?",
                new String[]{StoreTables.text(lockSn), submitType}, "_id desc", LockInfo.class);
        return locks.isEmpty() ? null : locks.get(0);
    }

    /**
     * 用户名下该门锁、该提交方式的记录，没有时为 null
     */
    public static LockInfo findLockInfo(String lockSn, String userId, String submitType) {
        return StoreTables.queryFirst(LOCKS, KEY,
                new String[]{StoreTables.text(userId), StoreTables.text(lockSn), submitType}, LockInfo.class);
    }

    public static LockInfo queryLockInfo(String lockSn, String userId, String submitType) {
        return findLockInfo(lockSn, userId, submitType);
    }
}
