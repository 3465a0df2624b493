/*
 * Connects React Native calls to the lock-unlocking key material and the phone's Bluetooth LE
 * peripheral role, and returns each result through a Promise that is resolved or rejected with a
 * numeric code. Two key backends are chosen by the product argument. Product 0 uses the local
 * Android keystore through CommEncryption, under the alias device id (index 0) plus the stored
 * user id. Any other value uses the native DoeUtils routines. Certificates, cert ids and AES keys
 * live in Config string entries keyed by that user id, so initData must run before the key, cert
 * and advertising methods. Bluetooth events flow back to JavaScript through sendEvent.
 */
package cn.quaravio.silk.manage;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.ble.DataBLE;
import cn.quaravio.silk.ble.chiper.CommEncryption;
import cn.quaravio.silk.ble.service.BluetoothService;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Config;
import cn.quaravio.silk.ble.utils.DeviceParameter;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.cipher.DoeUtils;
import cn.quaravio.silk.cipher.EncryptUtils;
import cn.quaravio.silk.db.entity.KeyStoreResult;
import cn.quaravio.silk.module.module_interface.IBluetoothManager;
import cn.quaravio.silk.utils.ArrayUtils;
import cn.quaravio.silk.utils.BleUtils;
import cn.quaravio.silk.utils.ByteUtils;
import cn.quaravio.silk.utils.FileOperator;
import cn.quaravio.silk.utils.gmhelper.SM2Util;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.sense.data.api.bean.RetDecResult;
import com.sense.data.api.bean.RetEncResult;
import com.sense.data.api.bean.RetPublicKey;
import com.sense.data.api.bean.RetSessionId;
import com.sense.data.api.bean.RetSignResult;
import com.sense.data.api.bean.RetUserLabel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

public class BluetoothManager implements IBluetoothManager {

    /**
     * Null when the object is built through getBluetoothManagerInstance, in which case sendEvent
     * logs a warning instead of emitting events.
     */
    private ReactContext reactContext;
    /**
     * Set only together with reactContext, so an instance built with a null ReactContext passes
     * null to getLocalAesKey, BluetoothService and the DoeUtils setup calls.
     */
    private Context context;
    /**
     * Overwritten by every constructor call, so the static accessor returns whichever instance was
     * built last.
     */
    private static BluetoothManager mInstance;
    private CommEncryption commEncryption;
    /**
     * In the shown code, used only by encryptDataWithHMacsha256.
     */
    EncryptUtils cipher;
    /**
     * Base64 text of the server's public key; verifyLockCert and verifyServerSign decode it and
     * pass it to verifyWithEcc with the curve name secp256r1.
     */
    private String SERVER_PUBKEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEhPmzXDq/EczyCnQo+UmBHik/Yroyl1f4stIX6DZF/PsTePTMD5nIK711/II3FWl77I4tJTDWhN76C0e9y4Ai/w==" ;
    /**
     * Defaults to false until setConnected is called from outside; checkBleConnection reports it
     * unchanged.
     */
    private boolean isConnected ;

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    /**
     * Registers itself as the shared instance even when reactContext is null, so a bridge-created
     * instance replaces any earlier fallback one.
     */
    public BluetoothManager(ReactContext reactContext) {
        if (reactContext != null) {
            this.reactContext = reactContext;
            this.context = MainApplication.getInstance();
        }
        mInstance = this;
        commEncryption = new CommEncryption();
        cipher = new EncryptUtils();
    }
    /**
     * Lazily creates an instance without a React context if none exists yet; such an instance
     * cannot emit JavaScript events.
     */
    public static BluetoothManager getBluetoothManagerInstance() {
        if(mInstance==null){
            mInstance = new BluetoothManager(null);
        }
        return mInstance;
    }

    @Override
    public void initData(String userId, String deviceId, String aesKey, String account, Promise promise) throws Exception {
        AppLog.LOG_I("initData userId -> " + userId);
        AppLog.LOG_I("initData deviceId -> " + deviceId);
        AppLog.LOG_I("initData account -> " + account);
        Config.saveUserInfoStringValue("user_unique_id", userId);
        DeviceParameter.setDeviceId(deviceId);
        if(!TextUtils.isEmpty(aesKey)){
            Config.saveUserInfoStringValue("user_aes_doe_key" + userId, aesKey);
        }
        Config.saveUserInfoStringValue("user_account", account);
        promise.resolve(0);
    }

    @Override
    public void checkDeviceKeyStatus(String userId, Promise promise) throws Exception {
        AppLog.LOG_I("checkDeviceKeyStatus userId -> " + userId);
        String keyStoreCertId = Config.getUserInfoStringValue("phone_unlock_cert_id_" + userId);
        String keyStoreCert = Config.getUserInfoStringValue("phone_unlock_id_" + userId);
        AppLog.LOG_I("checkDeviceKeyStatus keyStoreCertId : " + keyStoreCertId + ", keyStoreCert -> " + keyStoreCert);
        if(!TextUtils.isEmpty(keyStoreCertId) && !TextUtils.isEmpty(keyStoreCert)){
            String MYKeyName = DeviceParameter.getDeviceId(0) + userId;
            if(!commEncryption.checkExistAliasKeyStore(MYKeyName, "EC")){
                AppLog.LOG_E("checkDeviceKeyStatus MYKeyName not exist！ MYKeyName -> "+ MYKeyName);
                promise.resolve(-1);
                return;
            }
            promise.resolve(0);
        }else{
            if(TextUtils.isEmpty(keyStoreCertId) && TextUtils.isEmpty(keyStoreCert)){
                promise.resolve(0);
            }else{
                promise.resolve(-1);
            }
        }

    }


    @Override
    public void deleteDeviceKey(String userId, Promise promise) throws Exception {
        AppLog.LOG_I("deleteDeviceKey userId -> " + userId);
        Config.remove("phone_unlock_id_" + userId);
        Config.remove("phone_unlock_cert_id_" + userId);
        Config.remove("user_aes_key" + userId);
        String MYKeyName = DeviceParameter.getDeviceId(0) + userId;

        commEncryption.deleteAlias(MYKeyName);

        AppLog.LOG_I("deleteDeviceKey cert Key : phone_unlock_id_" + userId);
        AppLog.LOG_I("deleteDeviceKey certId Key : phone_unlock_cert_id_" + userId);
        AppLog.LOG_I("deleteDeviceKey aesKey Key : user_aes_key" + userId);
        AppLog.LOG_I("deleteDeviceKey privateKey Key : " + MYKeyName);
        promise.resolve(0);
    }

    @Override
    public void checkExistKeyStore(Promise promise) throws Exception {

        String MYKeyName = DeviceParameter.getDeviceId(0) + Config.getUserInfoStringValue("user_unique_id");

        boolean isExist = commEncryption.checkExistAliasKeyStore(MYKeyName, "EC");
        AppLog.LOG_E("checkExistKeyStore isExist -> " + isExist + ", MYKeyName -> " + MYKeyName);
        promise.resolve(isExist);
    }

    @Override
    public void initKeyStore(String phoneNumbers, Promise promise) throws Exception {
        AppLog.LOG_I("initKeyStore phoneNumbers -> " + phoneNumbers);

        RetUserLabel retUserLabel = new RetUserLabel();
        int retCode = DoeUtils.createEccUserKey(0, retUserLabel);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initDOE JniDoeCreateEccUserKey error !");
            return;
        }
        String userLabel = retUserLabel.userKeyLabel;

        RetPublicKey retPublicKey = new RetPublicKey();
        retCode = DoeUtils.getEccPublicKey(userLabel, retPublicKey);
        AppLog.LOG_I("initKeyStore JniDoeGetEccPublicKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initKeyStore JniDoeGetEccPublicKey error !");
            return;
        }
        String eccPubKey = retPublicKey.strEccPubKey;
        String sm2PubKey = retPublicKey.strSm2PubKey;

        String deviceId = DeviceParameter.getDeviceId(0);
        String userId = Config.getUserInfoStringValue("user_unique_id");
        AppLog.LOG_I("initKeyStore deviceId -> " + deviceId + ", userId -> " + userId);
        // Fetches the AES key for alias device id plus user id with product 1. Its characters are
        // Base64-encoded before encryption, so the cipher text wraps the key string itself, not
        // decoded key bytes.
        String aesKey = commEncryption.getLocalAesKey(deviceId + userId, 1, context);
        String aesKeyBase64 = Base64.encodeToString(aesKey.getBytes(), Base64.NO_WRAP);

        RetEncResult retEncResult = new RetEncResult();
        retCode = DoeUtils.eccEncryptData(aesKeyBase64, retEncResult);
        AppLog.LOG_I("initKeyStore JniDoeEccEncryptData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initKeyStore JniDoeEccEncryptData error !");
            return;
        }
        String encryptAesKey = retEncResult.cipherData;
        AppLog.LOG_D("initKeyStore encryptAesKey : " + encryptAesKey);

        AppLog.LOG_I("initKeyStore backupEccUserKey phoneNumbers : " + Arrays.toString(phoneNumbers.split(",")));
        // Splits the comma-separated list and builds a matching array of string lengths for the
        // native backup call; "123,4567" gives ["123","4567"] and [3,4].
        String[] phoneArray = phoneNumbers.split(",");
        int[] phoneLengthArray = new int[phoneArray.length];
        for (int i = 0; i < phoneArray.length; i++) {
            phoneLengthArray[i] = phoneArray[i].length();
        }
        AppLog.LOG_I("initKeyStore backupEccUserKey phoneNumbers : " + Arrays.toString(phoneLengthArray));
        retCode = DoeUtils.backupEccUserKey(phoneArray, phoneLengthArray);
        AppLog.LOG_I("initKeyStore backupEccUserKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initKeyStore backupEccUserKey error !");
            return;
        }

        KeyStoreResult keyStoreResult = new KeyStoreResult(userLabel, eccPubKey, sm2PubKey, encryptAesKey);
        promise.resolve(new Gson().toJson(keyStoreResult));

    }

    @Override
    public void initAgentKeyStore(String backupCode, String restoreCode, String label, String phoneNumbers, Promise promise) throws Exception {
        AppLog.LOG_I("initAgentKeyStore phoneNumbers -> " + phoneNumbers);

        int retCode = DoeUtils.restoreUserKeyWithPWD(backupCode, label, Base64.encodeToString(restoreCode.getBytes(), Base64.NO_WRAP));
        AppLog.LOG_I("initAgentKeyStore restoreUserKeyWithPWD retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initAgentKeyStore restoreUserKeyWithPWD error !");
            return;
        }
        retCode = DoeUtils.createPreCreationUserKeyEccKey(label);
        AppLog.LOG_I("initAgentKeyStore createPreCreationUserKeyEccKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initAgentKeyStore createPreCreationUserKeyEccKey error !");
            return;
        }

        String deviceId = DeviceParameter.getDeviceId(0);
        String userId = Config.getUserInfoStringValue("user_unique_id");
        AppLog.LOG_I("initAgentKeyStore deviceId -> " + deviceId + ", userId -> " + userId);
        String aesKey = commEncryption.getLocalAesKey(deviceId + userId, 1, context);
        String aesKeyBase64 = Base64.encodeToString(aesKey.getBytes(), Base64.NO_WRAP);

        RetEncResult retEncResult = new RetEncResult();
        retCode = DoeUtils.eccEncryptData(aesKeyBase64, retEncResult);
        AppLog.LOG_I("initAgentKeyStore JniDoeEccEncryptData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initAgentKeyStore JniDoeEccEncryptData error !");
            return;
        }
        String encryptAesKey = retEncResult.cipherData;
        AppLog.LOG_D("initAgentKeyStore encryptAesKey : " + encryptAesKey);

        AppLog.LOG_I("initAgentKeyStore backupEccUserKey phoneNumbers : " + Arrays.toString(phoneNumbers.split(",")));
        String[] phoneArray = phoneNumbers.split(",");
        int[] phoneLengthArray = new int[phoneArray.length];
        for (int i = 0; i < phoneArray.length; i++) {
            phoneLengthArray[i] = phoneArray[i].length();
        }
        AppLog.LOG_I("initAgentKeyStore backupEccUserKey phoneNumbers : " + Arrays.toString(phoneLengthArray));
        retCode = DoeUtils.backupEccUserKey(phoneArray, phoneLengthArray);
        AppLog.LOG_I("initAgentKeyStore backupEccUserKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initAgentKeyStore backupEccUserKey error !");
            return;
        }
        RetPublicKey retPublicKey = new RetPublicKey();
        retCode = DoeUtils.getEccPublicKey(label, retPublicKey);
        AppLog.LOG_I("initAgentKeyStore JniDoeGetEccPublicKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initAgentKeyStore JniDoeGetEccPublicKey error !");
            return;
        }
        String eccPubKey = retPublicKey.strEccPubKey;
        String sm2PubKey = retPublicKey.strSm2PubKey;

        KeyStoreResult keyStoreResult = new KeyStoreResult(label, eccPubKey, sm2PubKey, encryptAesKey);
        promise.resolve(new Gson().toJson(keyStoreResult));

    }

    @Override
    public void getCertSignData(Promise promise) throws Exception {

        RetPublicKey retPublicKey = new RetPublicKey();
        int retCode = DoeUtils.getEccPublicKey(retPublicKey);
        AppLog.LOG_I("getCertSignData JniDoeGetEccPublicKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "getCertSignData JniDoeGetEccPublicKey error !");
            return;
        }
        String eccPubKey = retPublicKey.strEccPubKey;

        // Flag 2 is Base64.NO_WRAP; the Base64 public key text is turned back into raw bytes
        // before it is concatenated.
        byte[] certSignDataOrigin = Base64.decode(eccPubKey, 2);// publickey
        String uidString = DeviceParameter.getDeviceId(1);
        byte[] uidStringBytes = uidString.getBytes();
        byte[] authData = new byte[uidStringBytes.length + certSignDataOrigin.length];
        System.arraycopy(uidStringBytes, 0, authData, 0, uidStringBytes.length);
        System.arraycopy(certSignDataOrigin, 0, authData, uidStringBytes.length, certSignDataOrigin.length);

        RetSignResult retSignResult = new RetSignResult();
        retCode = DoeUtils.eccSignData(authData, retSignResult);
        AppLog.LOG_I("getCertSignData JniDoeEccSignData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "getCertSignData JniDoeEccSignData error !");
            return;
        }
        String signData = (retSignResult.sign);

        promise.resolve(signData);

    }

    @Override
    public void signDataBase64String(String remoteMsgJson, boolean isBase64Decode, int product, Promise promise) throws Exception {
        if (!TextUtils.isEmpty(remoteMsgJson)) {
            String signData;
            if (product == 0) {
                String deviceId = DeviceParameter.getDeviceId(product);
                String userId = Config.getUserInfoStringValue("user_unique_id");

                AppLog.LOG_I("signDataBase64String remoteMsgJson -> " + remoteMsgJson);

                String MYKeyName = deviceId + userId;
                if(!commEncryption.checkExistAliasKeyStore(MYKeyName, "EC")){
                    AppLog.LOG_E("signDataBase64String MYKeyName not exist！ MYKeyName -> "+ MYKeyName);
                    promise.reject(String.valueOf(8002), "signDataBase64String MYKeyName not exist！");
                    return;
                }
                // When isBase64Decode is false, the text is signed as its GBK bytes, so the
                // verifier must encode with GBK as well to check the same bytes.
                byte[] signBytes = isBase64Decode ? commEncryption.signWithEcc(MYKeyName, Base64.decode(remoteMsgJson, 2)) : commEncryption.signWithEcc(MYKeyName, remoteMsgJson.getBytes("GBK"));
                signData = Base64.encodeToString(signBytes, Base64.NO_WRAP);
            } else {
                RetSignResult retSignResult = new RetSignResult();
                int retCode = isBase64Decode ? DoeUtils.eccSignData(Base64.decode(remoteMsgJson, Base64.NO_WRAP), retSignResult) : DoeUtils.eccSignData(remoteMsgJson.getBytes("GBK"), retSignResult);
                if(retCode != 0) {
                    promise.reject(String.valueOf(retCode), "signDataBase64String eccSignData is err！");
                    return;
                }
                signData = (retSignResult.sign);
            }
            AppLog.LOG_I("signDataBase64String signData -> " + signData);
            promise.resolve(signData);
        } else {
            AppLog.LOG_E("signDataBase64String remoteMsgJson is null！");
            promise.reject("signDataBase64String ", "signDataBase64String remoteMsgJson is null！");
        }

    }

    @Override
    public void base64GBKEncode(String json, Promise promise) throws Exception {
        if (!TextUtils.isEmpty(json)) {
            promise.resolve(Base64.encodeToString(json.getBytes("GBK"), Base64.NO_WRAP));
        } else {
            AppLog.LOG_E("base64GBKEncode json is null！");
            promise.reject("base64GBKEncode", "base64GBKEncode json is error!");
        }
    }

    @Override
    public void verifyLockCert(String sm2CertId, String sm2Cert, String sm2SignData, String eccSignData, String tdmUid, String certOriginData, Promise promise) throws Exception {
        BCECPublicKey sm2PubKey;
        try {
            sm2PubKey = commEncryption.verifyTDMCert(sm2CertId, sm2Cert, context);
        } catch (Exception e) {
            promise.reject(String.valueOf(8003), e.getMessage());
            return;
        }

        // The uid goes through getNormalUidString before hex decoding, and the decoded
        // certOriginData is appended after it to form the signed message.
        byte[] tdmUidBytes = Stringutils.hex2Byte(Stringutils.getNormalUidString(tdmUid));
        byte[] dataBytes = Base64.decode(certOriginData, Base64.NO_WRAP);
        byte[] sm2VerifyBytes = ArrayUtils.addAll(tdmUidBytes, dataBytes);
        byte[] sm2Signature = Base64.decode(sm2SignData, Base64.NO_WRAP);

        try {
            boolean sm2Verify = SM2Util.verify(sm2PubKey, sm2VerifyBytes, sm2Signature);
            if (!sm2Verify) {
                AppLog.LOG_E("verifyLockCert SM2Util.verify failed！");
                promise.reject(String.valueOf(8004), "verifyLockCert tdmSignVerify verify fail！");
                return;
            }
        } catch (Exception e) {
            promise.reject(String.valueOf(8004), "verifyLockCert tdmSignVerify verify fail！");
            return;
        }

        byte[] eccSignature = Base64.decode(eccSignData, Base64.NO_WRAP);
        boolean serverSignVerify;
        try {
            String serverPubKey = SERVER_PUBKEY;
            // Verifies the second signature over the same uid-plus-data bytes against the server
            // key.
            serverSignVerify = commEncryption.verifyWithEcc(sm2VerifyBytes, eccSignature, Base64.decode(serverPubKey, Base64.NO_WRAP), "secp256r1");
            if (!serverSignVerify) {
                promise.reject(String.valueOf(8005), "verifyLockCert serverSignVerify verify fail！");
                return;
            }
        } catch (Exception e) {
            promise.reject(String.valueOf(8005), "verifyLockCert tdmSignVerify verify fail！");
            return;
        }
        promise.resolve(true);

    }

    @Override
    public void verifyServerSign(String base64Sign, String signOriginData, Promise promise) throws Exception {
        byte[] eccSignature = Base64.decode(base64Sign, Base64.NO_WRAP);
        boolean serverSignVerify;
        try {
            String serverPubKey = SERVER_PUBKEY;
            serverSignVerify = commEncryption.verifyWithEcc(signOriginData.getBytes(), eccSignature, Base64.decode(serverPubKey, Base64.NO_WRAP), "secp256r1");
            if(!serverSignVerify) {
                promise.reject(String.valueOf(8005), "verifyServerSign serverSignVerify verify fail！");
                return;
            }
        } catch (Exception e) {
            promise.reject(String.valueOf(8005), "verifyServerSign tdmSignVerify verify fail！");
            return;
        }
        promise.resolve("1");

    }

    @Override
    public void encryptDataWithECC(String base64Pubkey, String data, boolean isBase64Decode, Promise promise) throws Exception {

        byte[] dataBytes = isBase64Decode ? Base64.decode(data, Base64.NO_WRAP) : data.getBytes("GBK");
        byte[] pubKeyBytes = Base64.decode(base64Pubkey, Base64.NO_WRAP);
        String encryptData = Base64.encodeToString(commEncryption.encryptWithECC(dataBytes, pubKeyBytes, "secp256r1"), Base64.NO_WRAP);
        promise.resolve(encryptData);

    }

    @Override
    public void signWithECC(String base64OriginData, Promise promise) throws Exception {
        byte[] authData = Base64.decode(base64OriginData, Base64.NO_WRAP);
        RetSignResult retSignResult = new RetSignResult();
        int retCode = DoeUtils.eccSignData(authData, retSignResult);
        AppLog.LOG_I("signWithECC eccSignData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "signWithECC eccSignData error !");
            return;
        }
        promise.resolve(retSignResult.sign);

    }

    @Override
    public void saveCert(String certId, String cert, String privateKeySignData, Promise promise) throws Exception {
        String certIdBase64 = Stringutils.byte2Hex(Base64.decode(cert, Base64.NO_WRAP));

        String uid = Config.getUserInfoStringValue("user_unique_id");
        Config.saveUserInfoStringValue("phone_unlock_doe_cert_id_" + uid, certIdBase64);
        Config.saveUserInfoStringValue("phone_unlock_doe_id_" + uid, certId);

        promise.resolve(0);

    }

    @Override
    public void getCertId(int product, boolean isMD5, Promise promise) throws Exception {
        AppLog.LOG_I("getCertId useKeyType : " + product);
        String certId;
        if (product == 0) {
            certId = Config.getUserInfoStringValue("phone_unlock_cert_id_" + Config.getUserInfoStringValue("user_unique_id"));

            String privateKey = Config.getUserInfoStringValue("phone_unlock_id_" + Config.getUserInfoStringValue("user_unique_id"));
            if (TextUtils.isEmpty(certId) || TextUtils.isEmpty(privateKey)) {
                certId = "";
            } else {
                String MYKeyName = DeviceParameter.getDeviceId(0) + Config.getUserInfoStringValue("user_unique_id");

                boolean isExist = commEncryption.checkExistAliasKeyStore(MYKeyName, "EC");
                if (!isExist) {
                    certId = "";
                }
            }

        } else {
            certId = Config.getUserInfoStringValue("phone_unlock_doe_cert_id_" + Config.getUserInfoStringValue("user_unique_id"));
        }
        if (isMD5) {
            certId = Stringutils.getNormalUidString(certId);
        } else {
            certId = Base64.encodeToString(Stringutils.hex2Byte(certId), Base64.NO_WRAP);
        }
        AppLog.LOG_I("getCertId certId - > " + certId);
        promise.resolve(certId);
    }

    @Override
    public void getBLEState(Promise promise) throws Exception {
        int bleState;
        BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
        if (ble == null) {
            bleState = 1;
        } else if (!ble.isEnabled()) {
            bleState = 2;
        } else {
            bleState = 0;
        }

        AppLog.LOG_I("getBLEState bleState -> " + bleState);
        promise.resolve(bleState);
    }

    @Override
    public void startAdvertising(int ecdhKeyLength, String mobileModel, int product, Promise promise) throws Exception {

        String deviceId = DeviceParameter.getDeviceId(product);
        String userId = Config.getUserInfoStringValue("user_unique_id");
        int bleState;
        String MYKeyName = deviceId + userId;
        if (product == 0) {
            if(!commEncryption.checkExistAliasKeyStore(MYKeyName, "EC")){
                AppLog.LOG_E("startAdvertising MYKeyName not exist！ MYKeyName -> "+ MYKeyName);
                promise.reject(String.valueOf(8002), "checkExistKeyStore MYKeyName not exist！");
                return;
            }
        }

        //是否有蓝牙硬件
        BluetoothAdapter ble = BluetoothAdapter.getDefaultAdapter();
        int blevalidBLE = BleUtils.validBLE();
        if (ble == null || blevalidBLE == 3) {
            bleState = 1;
        } else if (!ble.isEnabled()) {
            bleState = 2;
        } else {
            if (!TextUtils.isEmpty(mobileModel)) {
                BluetoothService.startAdvertising(context, ecdhKeyLength, mobileModel, product);
            } else {
                BluetoothService.startAdvertising(context, ecdhKeyLength, product);
            }
            bleState = 0;
        }
        AppLog.LOG_I("startAdvertising bleState -> " + bleState);
        promise.resolve(bleState);
    }

    @Override
    public void stopAdvertising(Promise promise) throws Exception {
        BluetoothService.stopAdvertising(context);
        promise.resolve(0);
    }

    @Override
    public void AESEncryptPwd(String pwd, Promise promise) throws Exception {
        byte[] AESBytes = DataBLE.AESEncrypt(pwd, context);
        promise.resolve(ByteUtils.bytesToWritableArray(AESBytes));
    }

    @Override
    public void sendMessage(int cmd, ReadableArray message, Promise promise) {
        byte[] value = ByteUtils.jsArray2bytes(message);
        BluetoothService.startCommunication(MainApplication.getInstance().getApplicationContext(), 3, cmd, value);
        promise.resolve(0);
    }

    @Override
    public void insideSecurityHardware(Promise promise) {
        promise.resolve(1);
    }

    @Override
    public void checkBleConnection(Promise promise) {

        promise.resolve(isConnected);
    }

    @Override
    public void encryptDataWithHMacsha256(String plainData, Promise promise) throws Exception {
        AppLog.LOG_I("encryptDataWithHMacsha256 plainData -> " + plainData);
        String digest = cipher.encryptHmacSHA256(plainData.getBytes());
        promise.resolve(Base64.encodeToString(Stringutils.hexToBytes(digest), Base64.NO_WRAP));
    }

    @Override
    public void initDOE(String doeConfPath, String doeServer, String doeUser, String doePwd, String doeTicket, Promise promise) throws Exception {
        AppLog.LOG_I("initDoe dirPath : " + doeConfPath);

        //将缓存目录中的配置移动到files目录
        String srcFile = context.getCacheDir().toString() + doeConfPath;
        String destDir = context.getFilesDir().toString() + doeConfPath + "/";
        AppLog.LOG_I("initDoe new srcFile : " + srcFile);
        AppLog.LOG_I("initDoe new destDir : " + destDir);
        try {
            boolean result = FileOperator.moveFile(srcFile, destDir);
            AppLog.LOG_I("initDoe new moveFileOk : " + result);
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("initDoe FileOperator.moveFile e :" + e.toString());

        }
        int retCode = DoeUtils.configDoeDomain(context, doeConfPath, doeUser, doeServer, doePwd) ? 0 : -1;
        AppLog.LOG_I("initDOE configDoeDomain retCode  -> " + retCode);

        retCode = DoeUtils.doeInit(destDir, doeServer, doeUser, doePwd);
        AppLog.LOG_I("initDOE JniDoeInit retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initDOE JniDoeInit error !");
            return;
        }

        RetSessionId retSessionId = new RetSessionId();
        retCode = DoeUtils.createSession(doeTicket, retSessionId);
        AppLog.LOG_I("initDOE JniDoeEstablishSession retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "initDOE JniDoeEstablishSession error !");
            return;
        }
        int sessionId = retSessionId.sessionId;

        promise.resolve(String.valueOf(sessionId));
    }

    @Override
    public void checkUserKeyLabelState(String userKeyLabel, String userId, Promise promise) throws Exception {
        int retCode = DoeUtils.checkEccUserKeyState(userKeyLabel);
        AppLog.LOG_I("checkUserKeyLabelState JniDoeCheckEccUserKeyState retCode  -> " + retCode);

        if (retCode == 0) {

            AppLog.LOG_I("checkUserKeyLabelState userId  -> " + userId);
            String doeCertId = Config.getUserInfoStringValue("phone_unlock_doe_cert_id_" + userId);
            String doeCert = Config.getUserInfoStringValue("phone_unlock_doe_id_" + userId);
            String doeAesKey = Config.getUserInfoStringValue("user_aes_doe_key" + userId);
            if (TextUtils.isEmpty(doeCertId) || TextUtils.isEmpty(doeCert) || TextUtils.isEmpty(doeAesKey)) {
                AppLog.LOG_E("checkUserKeyLabelState doeCertId -> " + TextUtils.isEmpty(doeCertId) + " , doeCert -> " + TextUtils.isEmpty(doeCert) + ", doeAesKey -> " + TextUtils.isEmpty(doeAesKey));
                promise.resolve(String.valueOf(-1));
                return;
            }
        }
        promise.resolve(String.valueOf(retCode));
    }

    @Override
    public void genRestoreCode(String restoreCodeData, Promise promise) throws Exception {
        int retCode = DoeUtils.genEccUserKeyRestoreCode(null, 0);
        AppLog.LOG_I("genRestoreCode genEccUserKeyRestoreCode retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "genRestoreCode genEccUserKeyRestoreCode error !");
            return;
        }
        promise.resolve(0);
    }

    @Override
    public void restoreUserKey(String key, String cipherText, Promise promise) throws Exception {

        AppLog.LOG_D("restoreUserKey cipherTextKey : " + cipherText);
        int retCode = DoeUtils.restoreEccUserKey(key);
        AppLog.LOG_I("restoreUserKey JniDoeRestoreEccUserKey retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "restoreUserKey JniDoeRestoreEccUserKey error !");
            return;
        }
        RetDecResult retDecResult = new RetDecResult();
        retCode = DoeUtils.eccDecryptData(cipherText, retDecResult);
        AppLog.LOG_I("restoreUserKey JniDoeEccDecryptData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "restoreUserKey JniDoeEccDecryptData error !");
            return;
        }
        String plainText = new String(Base64.decode(retDecResult.plainData, Base64.NO_WRAP));
        promise.resolve(plainText);
    }

    @Override
    public void encryptData(String plainData, Promise promise) throws Exception {
        RetEncResult retEncResult = new RetEncResult();
        int retCode = DoeUtils.eccEncryptData(Base64.encodeToString(plainData.getBytes(), Base64.NO_WRAP), retEncResult);
        AppLog.LOG_I("encryptData JniDoeEccEncryptData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "encryptData JniDoeEccEncryptData error !");
            return;
        }
        promise.resolve(retEncResult.cipherData);
    }

    @Override
    public void decryptData(String cipherText, Promise promise) throws Exception {
        AppLog.LOG_I("encryptData cipher : " + cipherText);
        RetDecResult retDecResult = new RetDecResult();
        int retCode = DoeUtils.eccDecryptData(cipherText, retDecResult);
        AppLog.LOG_I("encryptData JniDoeEccDecryptData retCode  -> " + retCode);
        if (retCode != 0) {
            promise.reject(String.valueOf(retCode), "encryptData JniDoeEccDecryptData error !");
            return;
        }
        byte[] plainDataBytes = Base64.decode(retDecResult.plainData, Base64.NO_WRAP);
        String plainData = new String(plainDataBytes, StandardCharsets.UTF_8);

        promise.resolve(plainData);
    }

    @Override
    public void getAuthKeyData(String cert, Promise promise) throws Exception {

        byte[] authBytes = Stringutils.hex2Byte(cert);
        byte[] authKeyDataBytes = getAuthKeyData(authBytes, 1, false);//0: 本地密钥库; 1: DOE

        promise.resolve(Stringutils.byte2Hex(authKeyDataBytes));

    }

    //请求授权
    public byte[] getBleAuthKeyData(byte[] cert, int product) {
        return getAuthKeyData(cert, product, true);

    }

    /**
     * Builds the key-grant block sent back for a lock's request. The first 8 request bytes are the
     * data to sign. The output is an optional 16-byte model name, then the stored cert bytes, then
     * a 72-byte signature area, then the AES key bytes. It returns null when the request is
     * shorter than 8 bytes, the signature failed, no cert is stored or the AES key is empty.
     */
    public byte[] getAuthKeyData(byte[] authBytes, int product, boolean isFingerprint) {

        AppLog.LOG_I("getAuthKeyData 门锁请求授权数据!");
        if (authBytes == null || authBytes.length < 8) {
            AppLog.LOG_E("getAuthKeyData authBytes length invalid");
            return null;
        }
        AppLog.LOG_I("getAuthKeyData 接收门锁证书长度：" + authBytes.length + ", 接收门锁证书数据 -> " + Stringutils.byte2Hex(authBytes));
        AppLog.LOG_I("getAuthKeyData keyType : " + product);

        byte[] certOriginBytes = new byte[8];

        System.arraycopy(authBytes, 0, certOriginBytes, 0, 8);
        byte[] certSignDataBytes = null;
        // A request of exactly 8 + 105 = 113 bytes is treated as having no lock id; any other
        // length of at least 8 is treated as carrying one in its last 8 bytes.
        boolean hasLockID = !(authBytes.length == (8 + 105));
        AppLog.LOG_I("getAuthKeyData hasLockId -> " + hasLockID);
        if (hasLockID) {
            byte[] lockIdBytes = new byte[8];
            System.arraycopy(authBytes, authBytes.length - 8, lockIdBytes, 0, 8);
            Stringutils.getNormalUidString(Stringutils.byte2Hex(lockIdBytes));
        }

        // Pads the signature with zeros on the right to a fixed 72 bytes so the fields after it
        // stay at fixed offsets; a 70-byte signature gets 2 zero bytes appended.
        if (isFingerprint) {
            //计算签名
            byte[] signDataBytes = signDataServer(certOriginBytes, product);
            if (signDataBytes == null) {
                certSignDataBytes = null;
            } else if (signDataBytes.length == 72) {
                certSignDataBytes = new byte[72];
                System.arraycopy(signDataBytes, 0, certSignDataBytes, 0, signDataBytes.length);
            } else {
                byte[] addBytes = new byte[72 - signDataBytes.length];
                for (int i = 0; i < (72 - signDataBytes.length); i++) {
                    addBytes[i] = 0x00;
                }
                certSignDataBytes = new byte[72];
                System.arraycopy(signDataBytes, 0, certSignDataBytes, 0, signDataBytes.length);
                System.arraycopy(addBytes, 0, certSignDataBytes, signDataBytes.length, addBytes.length);
            }

        } else {
            // Without a fingerprint, the 72-byte signature area is sent as all zeros.
            certSignDataBytes = new byte[72];
            for (int i = 0; i < 72; i++) {
                certSignDataBytes[i] = 0x00;
            }
        }


        //获取证书
        String base64Cert = getUserCert(product);
        //获取AES key
        AppLog.LOG_D("getAuthKeyData BLE_CMD_REQ_GET_CERT cert：" + base64Cert);

        // The AES key is looked up under the same device-plus-user alias for either product, with
        // product choosing the key source.
        String aesKey = commEncryption.getLocalAesKey(getKeyPairName(), product, context);
        if (certSignDataBytes != null && !base64Cert.equals("") && aesKey.length() != 0) {


            String mobileModel = "";
            byte[] mobileModelBytes = new byte[16];
            // The model field is included only with a lock id. For product 1 it is the saved
            // account, and it falls back to manufacturer plus phone model when that is empty. It
            // is cut or zero-padded to 16 bytes; "ABC X1" is 6 bytes, so 10 zero bytes follow.
            if (hasLockID) {
                if (product == 1) {
                    mobileModel = Config.getUserInfoStringValue("user_account");
                }
                if (TextUtils.isEmpty(mobileModel)) {
                    mobileModel = DeviceParameter.getManufacturer() + " " + DeviceParameter.getPhoneModel();
                    mobileModel = Stringutils.removeSamestring(mobileModel);
                }
                AppLog.LOG_I("getAuthKeyData BLE_CMD_REQ_GET_CERT mobile : " + mobileModel);

                byte[] mobileModelBytesSource = mobileModel.getBytes();

                if (mobileModelBytesSource.length > 16) {
                    System.arraycopy(mobileModelBytesSource, 0, mobileModelBytes, 0, 16);
                } else if (mobileModelBytesSource.length < 16) {
                    byte[] addBytes = new byte[16 - mobileModelBytesSource.length];
                    for (int i = 0; i < (16 - mobileModelBytesSource.length); i++) {
                        addBytes[i] = 0x00;
                    }
                    System.arraycopy(mobileModelBytesSource, 0, mobileModelBytes, 0, mobileModelBytesSource.length);
                    System.arraycopy(addBytes, 0, mobileModelBytes, mobileModelBytesSource.length, addBytes.length);
                } else {
                    mobileModelBytes = mobileModelBytesSource;
                }

            }

            byte[] signBytes = Base64.decode(base64Cert, Base64.NO_WRAP);
            // The AES key is stored as hex and is sent as its raw bytes.
            byte[] aesKeyBytes = Stringutils.hex2Byte(aesKey);

            byte[] authData;
            // With a model field of 16, a cert of n bytes and a key of k bytes, the signature
            // starts at 16+n, the key at 16+n+72, and the total length is 16+n+72+k.
            if (hasLockID) {
                authData = new byte[mobileModelBytes.length + signBytes.length + certSignDataBytes.length + aesKeyBytes.length];
                System.arraycopy(mobileModelBytes, 0, authData, 0, mobileModelBytes.length);
                System.arraycopy(signBytes, 0, authData, mobileModelBytes.length, signBytes.length);
                System.arraycopy(certSignDataBytes, 0, authData, signBytes.length + mobileModelBytes.length, certSignDataBytes.length);
                System.arraycopy(aesKeyBytes, 0, authData, signBytes.length + certSignDataBytes.length + mobileModelBytes.length, aesKeyBytes.length);
            } else {
                authData = new byte[signBytes.length + certSignDataBytes.length + aesKeyBytes.length];
                System.arraycopy(signBytes, 0, authData, 0, signBytes.length);
                System.arraycopy(certSignDataBytes, 0, authData, signBytes.length, certSignDataBytes.length);
                System.arraycopy(aesKeyBytes, 0, authData, signBytes.length + certSignDataBytes.length, aesKeyBytes.length);
            }
            AppLog.LOG_D("getAuthKeyData 证书数据长度：" + signBytes.length + ", 密钥长度 -> " + aesKeyBytes.length);
            return authData;
        } else {
            AppLog.LOG_E("getAuthKeyData signBytes ->"+ certSignDataBytes + ",cert -> "+base64Cert+", aesKey.length() -> "+ aesKey.length());

            return null;
        }
    }


    /**
     * Product 0 reads the local cert and other products the DOE cert, both as Base64 text keyed by
     * the current user id.
     */
    private String getUserCert(int product) {
        String cert;
        if (product == 0) {
            cert = Config.getUserInfoStringValue("phone_unlock_id_" + Config.getUserInfoStringValue("user_unique_id"));
        } else {
            cert = Config.getUserInfoStringValue("phone_unlock_doe_id_" + Config.getUserInfoStringValue("user_unique_id"));
        }
        return cert;
    }

    /**
     * Returns raw signature bytes: product 0 signs with the keystore alias (null if it is
     * missing), and other products decode the DOE Base64 sign result (null on a non-zero code).
     */
    private byte[] signDataServer(byte[] certOriginBytes, int product) {
        byte[] signBytes;
        if (product == 0) {

            String MYKeyName = getKeyPairName();
            AppLog.LOG_I("signDataServer MYKeyName -> " + MYKeyName);
            if (!commEncryption.checkExistAliasKeyStore(MYKeyName, "EC")) {
                return null;
            }
            signBytes = commEncryption.signWithEcc(MYKeyName, certOriginBytes);

        } else {
            RetSignResult retSignResult = new RetSignResult();
            int retCode = DoeUtils.eccSignData(certOriginBytes, retSignResult);
            AppLog.LOG_I("signDataServer retSignResult.sign : " + retSignResult.sign);
            if (retCode != 0) {
                AppLog.LOG_E("签名失败... retCode : " + retCode);
                return null;
            }
            signBytes = Base64.decode(retSignResult.sign, Base64.NO_WRAP);
        }

        return signBytes;
    }

    /**
     * The keystore alias used throughout: device id at index 0 followed by the stored user id.
     */
    public String getKeyPairName() {
        return DeviceParameter.getDeviceId(0) + Config.getUserInfoStringValue("user_unique_id");
    }

    /**
     * Mirrors getUserCert for the cert id, reading the hex entries keyed by the current user id.
     */
    private String getUserCertId(int product) {
        String certId;
        if (product == 0) {
            certId = Config.getUserInfoStringValue("phone_unlock_cert_id_" + Config.getUserInfoStringValue("user_unique_id"));
        } else {
            certId = Config.getUserInfoStringValue("phone_unlock_doe_cert_id_" + Config.getUserInfoStringValue("user_unique_id"));
        }
        return certId;
    }


    /**
     * Forwards a Bluetooth state string to JavaScript as the "onBleChangeState" event under the
     * key "state".
     */
    public void onBleChanageState(String data) {
        WritableMap params = Arguments.createMap();
        params.putString("state", data);
        sendEvent("onBleChangeState", params);

    }

    /**
     * Forwards a received command and its payload to JavaScript as
     * "OnPeripheralBleReceiveMessage", with the bytes converted to a number array.
     */
    public void onReceiveMsg(int cmd, byte[] msg) {
        WritableMap params = Arguments.createMap();
        params.putInt("cmd", cmd);
        WritableArray value = ByteUtils.bytesToWritableArray(msg);
        params.putArray("value", value);
        sendEvent("OnPeripheralBleReceiveMessage", params);

    }

    /**
     * Events are dropped with a warning when no React context was supplied.
     */
    private void sendEvent(String eventName, WritableMap params) {
        if (reactContext != null) {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            AppLog.LOG_W("sendEvent reactContext is null！");
        }
    }

    /**
     * Creates the EC key pair under the device-plus-user alias if it is missing, then reports
     * whether that key is held in secure hardware.
     */
    private boolean insideSecurityHardware() {

        String deviceId = DeviceParameter.getDeviceId(0);
        String userId = Config.getUserInfoStringValue("user_unique_id");
        if (!commEncryption.checkExistAliasKeyStore(deviceId + userId, "EC")) {
            commEncryption.initEccKeyPair(deviceId + userId);
        }
        boolean isInsideSecurityHardware = commEncryption.isInsideSecurityHardware(deviceId + userId);
        return isInsideSecurityHardware;
    }


}
