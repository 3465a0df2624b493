package cn.quaravio.silk.ble.utils.chiper;

import android.content.Context;
import android.text.TextUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.quaravio.silk.ble.chiper.CommEncryption;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.DeviceParameter;
import cn.quaravio.silk.ble.utils.Stringutils;

/**
 * AES/CBC with PKCS#7 padding and the IV of CommEncryption's AES2 methods. An empty key means the
 * user's own AES key, the DOE key that CommEncryption.getLocalAesKey finds for the signed-in user.
 */
public class AESUtils {

    private static final String TAG = "AESUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String IV = "A0A1A2A3A4A5A6A7A8A9AAABACADAEAF";

    /**
     * @param key the key in hex, or "" for the user's own key
     * @return the cipher text, or null when it fails
     */
    public static byte[] encrypt(byte[] content, String key, Context context) {
        if (TextUtils.isEmpty(key)) {
            key = new CommEncryption().getLocalAesKey(DeviceParameter.getDeviceId(0)
                    + Config.getUserInfoStringValue(Config.USER_UNIQUE_ID), 1, context);
        }
        return doFinal(Cipher.ENCRYPT_MODE, content, Stringutils.hex2Byte(key));
    }

    /**
     * @return the plain text, or null when it fails
     */
    public static byte[] decrypt(byte[] content, byte[] key, Context context) {
        return doFinal(Cipher.DECRYPT_MODE, content, key);
    }

    private static byte[] doFinal(int mode, byte[] content, byte[] key) {
        try {
            Cipher aes = Cipher.getInstance(TRANSFORMATION);
            aes.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(Stringutils.hex2Byte(IV)));
            return aes.doFinal(content);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E(TAG, "AES " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt") + " err e -> " + e);
            return null;
        }
    }
}
