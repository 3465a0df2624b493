/*
 * Loads the native "cipher" library when the class loads, then exposes its HMAC-SHA256 instance
 * method.
 */
package cn.quaravio.silk.cipher;

public class EncryptUtils {

    static {
        System.loadLibrary("cipher");
    }

    public native String encryptHmacSHA256(byte[] dataBytes);
}
