/*
 * Stores one phone key per user in the PHONE_KEYS table, as JSON data with a user_id column. save
 * writes a key matched on that column, and getKeyInfo reads the first row for a user. Each other
 * method only delegates to one of these two.
 */
package cn.quaravio.silk.db;

import android.content.ContentValues;

import cn.quaravio.silk.bean.KeyInfo;

import static cn.quaravio.silk.db.StoreTables.PHONE_KEYS;

/**
 * 本机的手机钥匙（证书），每个用户一把，以用户 ID 存取。
 */
public class KeyInfoStore {

    /**
     * 保存用户的手机钥匙，替换其原有的一把
     */
    public static void save(KeyInfo keyInfo) {
        // The user ID is turned into text once and used for both the stored column and the match,
        // so repeated saves for one user target the same row.
        String userId = String.valueOf(keyInfo.getUserId());
        ContentValues values = StoreTables.data(keyInfo);
        values.put("user_id", userId);
        StoreTables.save(PHONE_KEYS, values, "user_id = ?", new String[]{userId});
    }

    public static void update(KeyInfo keyInfo) {
        save(keyInfo);
    }

    public static void updateKey(KeyInfo keyInfo) {
        save(keyInfo);
    }

    /**
     * 用户的手机钥匙，没有时为 null
     */
    public static KeyInfo getKeyInfo(String userId) {
        return StoreTables.queryFirst(PHONE_KEYS, "user_id = ?", new String[]{StoreTables.text(userId)}, KeyInfo.class);
    }

    public static KeyInfo findByUserId(String userId) {
        return getKeyInfo(userId);
    }

    public static KeyInfo getLocalKey(String userId) {
        return getKeyInfo(userId);
    }

    public static KeyInfo getKeyByUserId(String userId) {
        return getKeyInfo(userId);
    }

    public static KeyInfo getPhoneKey(String userId) {
        return getKeyInfo(userId);
    }

    public static KeyInfo queryKey(String userId) {
        return getKeyInfo(userId);
    }
}
