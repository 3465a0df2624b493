/*
 * Looks up and saves the current user's locks through LockInfoStore, keyed by lock serial and the
 * user id held in preferences.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.db.LockInfoStore;

/**
 * 当前用户本地保存的门锁
 */
public class KeyStateUtils {

    private static LockInfo findLock(String lockSn) {
        // The user id is read from preferences on every lookup, so after a change of user the same
        // serial finds that user's lock.
        return LockInfoStore.findLockInfo(lockSn, PrefUtils.getString("user_unique_id"), "0");
    }

    /**
     * 当前用户是否已保存该门锁
     */
    public static boolean checkLock(String lockSn) {
        // A null serial gives false without any lookup.
        return lockSn != null && findLock(lockSn) != null;
    }

    /**
     * 已保存门锁的名称，没有时为空字符串
     */
    public static String getLockName(String lockSn) {
        LockInfo lockInfo = findLock(lockSn);
        return lockInfo == null ? "" : lockInfo.getName();
    }

    public static void updateLockInfo(LockInfo lockInfo) {
        LockInfoStore.save(lockInfo);
    }
}
