/*
 * Groups small helpers for the lock-management screens: integer conversion of message data through
 * SilkUtil, the 32-user and 32-key limits, renaming users and keys with clash detection, and
 * building the time-zone list. Several methods, such as parseBleState, isFlagSet, isUserCountMax
 * and applyUserName, are plain aliases that return exactly what the method they call returns. The
 * rename and time-zone helpers change the objects and list they are given rather than returning
 * copies.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.ble.utils.SilkUtil;
import cn.quaravio.silk.bean.DialogTask;
import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.enums.LockUserOpt;
import cn.quaravio.silk.enums.ManageOpt;

import java.util.List;

/**
 * 管理模式下门锁与蓝牙状态的解读：消息数据的数值、用户和钥匙的上限、名称与时区
 */
public class BluetoothStateUtil {

    /**
     * 一把锁最多的用户数、一个用户最多的钥匙数（默认名称 01–32）
     */
    public static final int MAX_USERS = 32;
    public static final int MAX_KEYS = 32;

    /* * * * * * * * * * * * * * * * 数值 * * * * * * * * * * * * * * * */

    /**
     * 数据按小端序读成整数（门锁的结果码、蓝牙状态）
     */
    public static int bytesToInt(byte[] data) {
        // Null data gives 0 without reaching SilkUtil.
        return data == null ? 0 : SilkUtil.Byte2Int(data);
    }

    public static byte[] intToBytes(int value, int length) {
        return SilkUtil.Int2Bytes(value, length);
    }

    /**
     * 系统蓝牙状态（BluetoothAdapter.STATE_*）作为管理页面消息 28688 的数据
     */
    public static byte[] parseState(int state) {
        // Two bytes hold the BluetoothAdapter state values; parseState(byte[]) reads them back.
        return intToBytes(state, 2);
    }

    /**
     * 消息 28688 的数据读回：蓝牙状态，或门锁回的结果码（12 蓝牙已开启，13 正在关闭）
     */
    public static int parseState(byte[] data) {
        return bytesToInt(data);
    }

    public static int parseBleState(byte[] data) {
        return bytesToInt(data);
    }

    public static int parseStatus(byte[] data) {
        return bytesToInt(data);
    }

    public static int parseResultCode(byte[] data) {
        return bytesToInt(data);
    }

    public static int parseDialogAction(byte[] data) {
        return bytesToInt(data);
    }

    /**
     * 门锁固件可更新的标志（LockInfo.updFlag：1 可以更新）
     */
    public static boolean isFlagTrue(int updFlag) {
        // Only 1 counts as set; 0, 2 or any other value means no update.
        return updFlag == 1;
    }

    public static boolean isFlagSet(int updFlag) {
        return isFlagTrue(updFlag);
    }

    public static boolean hasUpdate(int updFlag) {
        return isFlagTrue(updFlag);
    }

    /* * * * * * * * * * * * * * * * 用户与钥匙 * * * * * * * * * * * * * * * */

    public static boolean isUserFull(List<LockUser> users) {
        // A null list is never full; 32 users or more is.
        return users != null && users.size() >= MAX_USERS;
    }

    public static boolean isUserCountMax(List<LockUser> users) {
        return isUserFull(users);
    }

    /**
     * 该用户名下的钥匙已到上限
     */
    public static boolean isKeyFull(LockUser lockUser, List<KeyInfo> keys) {
        // Null keys count as zero keys.
        if (keys == null) {
            return false;
        }
        int count = 0;
        for (KeyInfo key : keys) {
            // A null lockUser counts every key in the list. For a given user, 31 matching keys is
            // not full and 32 is.
            if (lockUser == null || key.getLockUserId() == lockUser.getLockUserId()) {
                count++;
            }
        }
        return count >= MAX_KEYS;
    }

    public static boolean isKeyCountMax(LockUser lockUser, List<KeyInfo> keys) {
        return isKeyFull(lockUser, keys);
    }

    /**
     * 用户有效性（0 有效）：被禁用的用户无效
     */
    public static int getAuthFlag(LockUser lockUser) {
        // Needs a non-null user; gives 1 when forbidden and 0 otherwise.
        return lockUser.isForbidden() ? 1 : 0;
    }

    /**
     * 改用户名：用户本身和（改名时）列表中同一编号的用户；别的用户已用这个名字时标为重名，否则标为名字可用
     * （名称页据此提交或提示）
     */
    public static void updateUserName(LockUser lockUser, List<LockUser> users, String name, LockUserOpt opt) {
        // The edited user takes the name first. The loop skips it by identity, so its own name
        // never counts as a clash. name must not be null.
        lockUser.setUserName(name);
        boolean taken = false;
        if (users != null) {
            for (LockUser user : users) {
                // In edit mode another copy with the same id is renamed too and never checked for
                // a clash. In other modes such a copy already holding the name marks it as taken.
                if (opt == LockUserOpt.USER_NAME_EDIT && user != lockUser && user.getLockUserId() == lockUser.getLockUserId()) {
                    user.setUserName(name);
                } else if (user != lockUser && name.equals(user.getUserName())) {
                    taken = true;
                }
            }
        }
        lockUser.setManageOpt(taken ? ManageOpt.MANAGE_NAME_REPETITION : ManageOpt.MANAGE_NAME_VALID);
    }

    public static void applyUserName(LockUser lockUser, List<LockUser> users, String name, LockUserOpt opt) {
        updateUserName(lockUser, users, name, opt);
    }

    /**
     * 改钥匙名：钥匙本身和列表中同一编号的钥匙；别的钥匙已用这个名字时标为重名，否则标为名字可用
     */
    public static void updateKeyName(KeyInfo keyInfo, List<KeyInfo> keys, String name, LockUserOpt opt) {
        keyInfo.setDisplayName(name);
        boolean taken = false;
        if (keys != null) {
            for (KeyInfo key : keys) {
                // Copies are matched by non-null serial number whatever opt is. Keys without a
                // serial are only compared by name.
                if (key != keyInfo && key.getSn() != null && key.getSn().equals(keyInfo.getSn())) {
                    key.setDisplayName(name);
                } else if (key != keyInfo && name.equals(key.getDisplayName())) {
                    taken = true;
                }
            }
        }
        keyInfo.setManageOpt(taken ? ManageOpt.MANAGE_NAME_REPETITION : ManageOpt.MANAGE_NAME_VALID);
    }

    /* * * * * * * * * * * * * * * * 提示与时区 * * * * * * * * * * * * * * * */

    public static DialogTask buildDialogTask(String userId, String lockSn, String lockName, int errorCode,
                                             int performerCmd, String title, String content, int submitBy,
                                             int valid, int submitType) {
        // Passes every argument unchanged to DialogTaskUtils.createTask.
        return DialogTaskUtils.createTask(userId, lockSn, lockName, errorCode, performerCmd, title, content,
                submitBy, valid, submitType);
    }

    /**
     * 时区列表：zoneNames 中的每个时区一项（timeZone 为其序号），门锁当前的时区标为当前；
     * 返回门锁当前的时区（没有时为第一个时区，时间为此刻）
     */
    public static TimeXone resolveTimeZone(TimeXone current, String[] zoneNames, List<TimeXone> timeXones) {
        // current itself is changed and put in the list; a null current becomes a new zone stamped
        // with the present time.
        TimeXone result = current;
        if (result == null) {
            result = new TimeXone();
            result.setTimeStamp(System.currentTimeMillis());
        }
        int index = result.getTimeZone();
        // zoneNames must hold at least one name. An index outside it, say 5 with three names,
        // falls back to 0.
        if (index < 0 || index >= zoneNames.length) {
            index = 0;
        }
        result.setTimeZone(index);
        result.setTimeXone(zoneNames[index]);
        result.setCurrentZone(true);
        // The caller's list is emptied and refilled in zoneNames order, so its size equals
        // zoneNames.length.
        timeXones.clear();
        for (int i = 0; i < zoneNames.length; i++) {
            if (i == index) {
                timeXones.add(result);
            } else {
                // Other entries copy the lock serial and timestamp of the current zone;
                // setCurrentZone(true) is called only on the current one.
                TimeXone zone = new TimeXone();
                zone.setLockSn(result.getLockSn());
                zone.setTimeZone(i);
                zone.setTimeXone(zoneNames[i]);
                zone.setTimeStamp(result.getTimeStamp());
                timeXones.add(zone);
            }
        }
        return result;
    }
}
