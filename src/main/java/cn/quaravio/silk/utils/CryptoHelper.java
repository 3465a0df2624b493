/*
 * Exposes CommEncryption's key-store, RSA, AES and signing operations under the names older
 * screens call. Each method forwards to one inherited method and returns its result as is. The
 * several spellings of check and generate (hasKey, checkKey, generateKeyPair, createKey,
 * createKeyPair) reach the same two inherited calls, so changing either of those changes them all.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.base.TApplication;
import cn.quaravio.silk.ble.chiper.CommEncryption;

/**
 * 手机钥匙的密钥库与签名：即 ble/chiper/CommEncryption，旧页面用的名字在此指向它
 */
public class CryptoHelper extends CommEncryption {

    /**
     * 密钥库中是否已有该别名、该算法（"EC"、"RSA"）的密钥
     */
    public boolean containsKey(String alias, String algorithm) {
        return checkExistAliasKeyStore(alias, algorithm);
    }

    public boolean hasKey(String alias, String algorithm) {
        return containsKey(alias, algorithm);
    }

    /**
     * 密钥库中是否已有该别名的 ECC 签名密钥
     */
    public boolean hasKey(String alias) {
        // Fixes the algorithm to "EC", so an RSA key under the same alias is not found here.
        return containsKey(alias, "EC");
    }

    public boolean checkKey(String alias) {
        return hasKey(alias);
    }

    /**
     * 生成该别名的 ECC（P-256）签名密钥对
     */
    public boolean generateKey(String alias) {
        return initEccKeyPair(alias);
    }

    public boolean generateKeyPair(String alias) {
        return generateKey(alias);
    }

    public boolean createKey(String alias) {
        return generateKey(alias);
    }

    public boolean createKeyPair(String alias) {
        return generateKey(alias);
    }

    /**
     * 生成该别名的 RSA 加密密钥对（用于保存本地的 AES 密钥）
     */
    public void createRsaKeyPair(String alias) {
        createRsaKey(alias);
    }

    public byte[] rsaEncrypt(String alias, byte[] data) {
        return encryptWithRsa(alias, data);
    }

    /**
     * @param hex 密文的十六进制
     */
    public byte[] rsaDecrypt(String alias, String hex) {
        return decryptWithRsa(alias, hex);
    }

    /**
     * 用 AES 密钥（十六进制）加密
     */
    public byte[] aesEncrypt(String keyHex, byte[] data) {
        // The application instance serves as the context, so no screen context is needed.
        return encryptDataWithAES2(keyHex, data, TApplication.getInstance());
    }

    /**
     * 公钥（X.509 编码）
     */
    public byte[] getPublicKey(String alias) {
        return enrollPublicKey(alias);
    }

    /**
     * SHA256withECDSA 签名
     */
    public byte[] sign(String alias, byte[] data) {
        return signWithEcc(alias, data);
    }
}
