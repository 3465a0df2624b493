/*
 * Passes the user-full check, the key-full check, BLE state parsing and the user-name rule
 * straight to BluetoothStateUtil. Only hasUsers is computed here, and it returns false for a null
 * or empty list. Any change in behaviour therefore belongs in BluetoothStateUtil.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockUser;
import cn.quaravio.silk.enums.LockUserOpt;

import java.util.List;

/**
 * 即 BluetoothStateUtil 的用户与钥匙规则（同一个实现）
 */
public class LockUtils {

    public static boolean isUserFull(List<LockUser> users) {
        return BluetoothStateUtil.isUserFull(users);
    }

    public static boolean hasUsers(List<LockUser> users) {
        return users != null && !users.isEmpty();
    }

    public static boolean isKeyFull(LockUser lockUser, List<KeyInfo> keys) {
        return BluetoothStateUtil.isKeyFull(lockUser, keys);
    }

    public static int parseBleState(byte[] data) {
        return BluetoothStateUtil.parseBleState(data);
    }

    public static void applyUserName(LockUser lockUser, List<LockUser> users, String name, LockUserOpt opt) {
        BluetoothStateUtil.applyUserName(lockUser, users, name, opt);
    }
}
