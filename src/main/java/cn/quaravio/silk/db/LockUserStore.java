/*
 * Caches the user list read from a lock in lock_users, per mobile user, lock serial and submit
 * mode. saveUsers is the bulk path: it deletes the cached list for that combination, stamps each
 * user with the three values and stores it through saveUser. saveUser updates the row with the
 * same mobile user, serial and lock user id, or inserts one. deleteUser and deleteUsers match only
 * on the lock, so they clear the entries of every mobile user; insertUser and updateUser both
 * forward to saveUser.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.LockUser;

import java.util.ArrayList;

import static cn.quaravio.silk.db.StoreTables.LOCK_USERS;

/**
 * 门锁上的用户（从门锁读出的用户列表），按手机用户、门锁编号与锁端用户 ID 存取。
 */
public class LockUserStore {

    /**
     * submit_by is not part of this key, so saving a user under another submit mode overwrites the
     * row kept for the first mode instead of adding a second row.
     */
    private static final String KEY = "mobile_user_id = ? and lock_sn = ? and lock_user_id = ?";

    /**
     * 该手机用户在该门锁上、该提交方式下保存的用户，按锁端用户 ID 排序
     */
    public static ArrayList<LockUser> getUsers(String mobileUserId, String lockSn, int submitBy) {
        // lock_user_id is an integer column, so the list is sorted numerically, e.g. 2 before 10.
        return StoreTables.query(LOCK_USERS, "mobile_user_id = ? and lock_sn = ? and submit_by = ?",
                new String[]{StoreTables.text(mobileUserId), StoreTables.text(lockSn), String.valueOf(submitBy)},
                "lock_user_id", LockUser.class);
    }

    public static ArrayList<LockUser> queryUsers(String mobileUserId, String lockSn, int submitBy) {
        return getUsers(mobileUserId, lockSn, submitBy);
    }

    /**
     * 以新读出的列表替换该手机用户在该门锁上、该提交方式下保存的用户
     */
    public static void saveUsers(ArrayList<LockUser> users, String lockSn, int submitBy, String mobileUserId) {
        // Deleting first drops users that are no longer on the lock; an empty list leaves no users
        // stored for this combination.
        StoreTables.delete(LOCK_USERS, "mobile_user_id = ? and lock_sn = ? and submit_by = ?",
                new String[]{StoreTables.text(mobileUserId), StoreTables.text(lockSn), String.valueOf(submitBy)});
        for (LockUser user : users) {
            // The stamping has to come before saveUser, because saveUser builds its key from these
            // fields of the user.
            user.setLockSn(lockSn);
            user.setSubmitBy(submitBy);
            user.setMobileUserId(mobileUserId);
            saveUser(user);
        }
    }

    /**
     * 保存一个用户，替换同一手机用户、同一门锁上同一锁端 ID 的原有记录
     */
    public static void saveUser(LockUser user) {
        String[] key = {StoreTables.text(user.getMobileUserId()), StoreTables.text(user.getLockSn()),
                String.valueOf(user.getLockUserId())};
        ContentValues values = StoreTables.data(user);
        values.put("mobile_user_id", key[0]);
        values.put("lock_sn", key[1]);
        values.put("lock_user_id", user.getLockUserId());
        values.put("submit_by", user.getSubmitBy());
        StoreTables.save(LOCK_USERS, values, KEY, key);
    }

    public static void insertUser(LockUser user) {
        saveUser(user);
    }

    public static void updateUser(LockUser user) {
        saveUser(user);
    }

    /**
     * 删除门锁上的一个用户（各手机用户保存的都删除）
     */
    public static void deleteUser(String lockSn, int lockUserId) {
        StoreTables.delete(LOCK_USERS, "lock_sn = ? and lock_user_id = ?",
                new String[]{StoreTables.text(lockSn), String.valueOf(lockUserId)});
    }

    /**
     * 删除门锁上的全部用户
     */
    public static void deleteUsers(String lockSn) {
        StoreTables.delete(LOCK_USERS, "lock_sn = ?", new String[]{StoreTables.text(lockSn)});
    }
}
