/*
 * Turns a password string into a 16-byte AES block: its default-charset bytes are copied into a
 * zero-filled 16-byte buffer, dropping anything past 16, encrypted through AESUtils, and the first
 * 16 bytes of the result are returned.
 */
package cn.quaravio.silk.ble.ble;

import android.content.Context;

import cn.quaravio.silk.ble.utils.chiper.AESUtils;

public class DataBLE {

    private static final String TAG = "DataBLE";
    private static int USER_PWD_SIZE = 6; // 6个字节
    private static final int USER_PWD_TYPE_SIZE = 1;
    private static final int USER_PWD_END = 1; //结束位共1位

    // 对密码进行AES加密
    public static byte[] AESEncrypt(String pwd,Context context){
        byte[] resultToken = new byte[16];
        byte[] tempToken = pwd.getBytes();
        for (int i = 0; i < resultToken.length; i++) {
            if (i < tempToken.length) {
                resultToken[i] = tempToken[i];
            } else {
                resultToken[i] = 0x00;
            }
        }
        byte[] encryptToken = AESUtils.encrypt(resultToken, "", context);
        byte[] result = new byte[16];
        System.arraycopy(encryptToken, 0, result, 0, result.length);
        return result;
    }
}
