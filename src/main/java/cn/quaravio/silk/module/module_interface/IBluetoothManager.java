/*
 * Declares the contract for a React Native bridge module offering key-store certificate handling,
 * encryption, signing, restore-code and Bluetooth advertising operations. Each method returns void
 * and hands its outcome back to JavaScript only through the Promise passed last, so a caller waits
 * on that Promise rather than on a return value. Each is also declared to throw Exception, leaving
 * implementations free to fail by throwing instead of rejecting.
 */
package cn.quaravio.silk.module.module_interface;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

public interface IBluetoothManager {
  //获取key store的证书指纹
  @ReactMethod
  void getCertId(int radix, boolean toLowerCase, Promise promise) throws Exception;

  //保存服务器证书到本地
  @ReactMethod
  void saveCert(String certIndex, String certString, String certFinger, Promise promise)
      throws Exception;

  //用ble的证书加密消息
  void encryptData(String message, Promise promise) throws Exception;

  /**
   * Mirror of encryptData: the input String is named hexMessage, and the decrypted output reaches
   * the caller only through the promise.
   */
  void decryptData(String hexMessage, Promise promise) throws Exception;

  //初始化doe
  void initDOE(String appId, String appKey, String token, String userId, String secret,
      Promise promise) throws Exception;

  //doe接口，发送消息
  void sendMessage(int tid, ReadableArray lockCert, Promise promise) throws Exception;

  //doe接口，保存存储信息
  void initData(String userId, String lockId, String token, String restoreCode, Promise promise)
      throws Exception;

  //校验服务的签名
  void verifyServerSign(String certString, String sign, Promise promise) throws Exception;

  //使用key store key的证书签名消息
  void signDataBase64String(String message, boolean base64Encode, int type, Promise promise)
      throws Exception;

  //base64的gbk编码
  void base64GBKEncode(String message, Promise promise) throws Exception;

  //获取key store的证书信息
  void getCertSignData(Promise promise) throws Exception;

  //初始化Agent证书
  void initAgentKeyStore(String keyAlias, String identityId, String oldKeyAlias,
      String promptMessage, Promise promise) throws Exception;

  //删除Agent证书
  void deleteDeviceKey(String keyAlias, Promise promise) throws Exception;

  //初始化KeyStore
  void initKeyStore(String returnMessage, Promise promise) throws Exception;

  //检查是否存在KeyStore证书
  void checkExistKeyStore(Promise promise) throws Exception;

  //恢复用户证书
  void restoreUserKey(String restoreCode, String returnMessage, Promise promise) throws Exception;

  //用ECC公钥加密数据
  void encryptDataWithECC(String data, String publicKeyHex, boolean isByteArray,
      Promise promise) throws Exception;

  /**
   * The key string arrives as paramKey; this and AESEncryptPwd share the same
   * single-string-plus-promise shape.
   */
  void encryptDataWithHMacsha256(String paramKey, Promise promise) throws Exception;

  void AESEncryptPwd(String paramKey, Promise promise) throws Exception;

  void genRestoreCode(String userName, Promise promise) throws Exception;

  /**
   * checkDeviceKeyStatus, checkUserKeyLabelState and getAuthKeyData each take a device identifier
   * string named mac, the second also a passCode.
   */
  void checkDeviceKeyStatus(String mac, Promise promise) throws Exception;

  void checkUserKeyLabelState(String mac, String passCode, Promise promise) throws Exception;

  void checkBleConnection(Promise promise) throws Exception;

  //doe蓝牙广播信息
  void startAdvertising(int code, String model, int rId, Promise promise) throws Exception;

  /**
   * Takes no input besides the promise, as do getBLEState, checkBleConnection and
   * insideSecurityHardware.
   */
  void stopAdvertising(Promise promise) throws Exception;

  void getBLEState(Promise promise) throws Exception;

  void getAuthKeyData(String mac, Promise promise) throws Exception;

  void verifyLockCert(String issuer, String dn, String vs, String auth, String hw, String des,
      Promise promise) throws Exception;

  void insideSecurityHardware(Promise promise) throws Exception;

  @ReactMethod
  void signWithECC(String originString, Promise promise) throws Exception;
}
