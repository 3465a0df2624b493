/*
 * Gives stateless pass-through wrappers over DoeApi, where the caller supplies the session id and
 * key labels on each call. A typical order is doeInit, then createSession, whose id the caller
 * reads from RetSessionId and passes to the user-key and auth-key calls. The auth-key calls each
 * take a user key label or an auth key label or token from earlier calls. encryptDataWithPublicKey
 * and verifySignWithPublicKey need no session, only a public key string. Every method returns the
 * native code, or -2 when a required string or array is empty or null, checked before any native
 * call.
 */
package cn.quaravio.silk.cipher;

import android.text.TextUtils;

import cn.quaravio.silk.ble.utils.AppLog;

import com.sense.data.api.DoeApi;
import com.sense.data.api.bean.RetAuthKeyLabel;
import com.sense.data.api.bean.RetAuthKeyToken;
import com.sense.data.api.bean.RetDecResult;
import com.sense.data.api.bean.RetEncResult;
import com.sense.data.api.bean.RetPublicKey;
import com.sense.data.api.bean.RetSessionId;
import com.sense.data.api.bean.RetSignResult;
import com.sense.data.api.bean.RetUserLabel;

import java.util.Arrays;

public class T0DoeUtils {
    private static final String TAG = "DoeUtils";

    /**
     * dirPath is the DOE working folder.
     */
    public static int doeInit(String dirPath) {
        AppLog.LOG_I("doeInit JniDoeInit dirPath  -> " + dirPath);
        // An empty or null working folder returns -2 without initialising anything.
        if (TextUtils.isEmpty(dirPath)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeInit(dirPath);
        AppLog.LOG_I("doeInit JniDoeInit retCode  -> " + retCode);
        return retCode;
    }

    public static int createSession(String sessionTicket, RetSessionId retSessionId) {
        AppLog.LOG_I("createSession JniDoeEstablishSession");
        if (TextUtils.isEmpty(sessionTicket)) {
            return -2;
        }
        // The new id is only written into retSessionId. Nothing is stored here, so the caller must
        // keep it for later calls.
        int retCode = DoeApi.JniDoeEstablishSession(sessionTicket, retSessionId);
        AppLog.LOG_I("createSession JniDoeEstablishSession retCode  -> " + retCode);
        return retCode;
    }

    public static int checkUserKeyLabelState(int doeSessionId, String userKeyLabel) {
        AppLog.LOG_I("checkUserKeyLabelState JniDoeCheckUserKeyState doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeCheckUserKeyState(doeSessionId, userKeyLabel);
        AppLog.LOG_I("checkUserKeyLabelState JniDoeCheckUserKeyState retCode  -> " + retCode);
        return retCode;
    }

    public static int getUserPubKey(int doeSessionId, String userKeyLabel, RetPublicKey retPublicKey) {
        AppLog.LOG_I("getUserPubKey JniDoeGetPublicKey doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeGetPublicKey(doeSessionId, userKeyLabel, retPublicKey);
        AppLog.LOG_I("getUserPubKey JniDoeGetPublicKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * Creates an ECC user key (curve type 0) in the given session.
     */
    public static int createUserKey(int doeSessionId, RetUserLabel retUserLabel) {
        AppLog.LOG_I("createUserKey JniDoeCreateEccUserKey doeSessionId  -> " + doeSessionId);
        // The curve type is fixed at 0, whereas DoeUtils.createEccUserKey takes it as a parameter.
        int retCode = DoeApi.JniDoeCreateEccUserKey(doeSessionId, 0, retUserLabel);
        AppLog.LOG_I("createUserKey JniDoeCreateEccUserKey retCode  -> " + retCode);
        return retCode;
    }

    public static int signDataWithUserKey(int doeSessionId, String signData, String userKeyLabel, RetSignResult retSignResult) {
        AppLog.LOG_I("signDataWithUserKey JniDoeSM2UserKeySignData doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        AppLog.LOG_I("signDataWithUserKey signData -> " + signData);
        if (TextUtils.isEmpty(signData) || TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        // The message string is passed as given to the SM2 signing call, with no Base64 step,
        // unlike DoeUtils.eccSignData.
        int retCode = DoeApi.JniDoeSM2UserKeySignData(doeSessionId, userKeyLabel, signData, retSignResult);
        AppLog.LOG_I("signDataWithUserKey JniDoeUserKeySignData retCode  -> " + retCode);
        return retCode;
    }

    public static int decryptDataWithUserKey(int doeSessionId, String cipherText, String userKeyLabel, RetDecResult retDecResult) {
        AppLog.LOG_I("decryptDataWithUserKey JniDoeUserKeyDecryptData doeSessionId  -> " + doeSessionId);

        AppLog.LOG_I("decryptDataWithUserKey JniDoeUserKeyDecryptData userKeyLabel  -> " + userKeyLabel);
        if (TextUtils.isEmpty(cipherText) || TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        // The ciphertext string goes to the SM2 user-key decrypt.
        int retCode = DoeApi.JniDoeSM2UserKeyDecryptData(doeSessionId, userKeyLabel, cipherText, retDecResult);
        AppLog.LOG_I("decryptDataWithUserKey JniDoeUserKeyDecryptData retCode  -> " + retCode);
        return retCode;
    }

    public static int backupUserKey(int doeSessionId, String[] phoneNums, int[] phoneLens, String userKeyLabel) {
        AppLog.LOG_I("backupUserKey JniDoeBackupUserKey doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        // The phone-number array and the label are checked, but phoneLens is not and is forwarded
        // as given.
        if (phoneNums == null || phoneNums.length == 0 || TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        AppLog.LOG_I("backupUserKey JniDoeBackupUserKey strPhoneNums  -> " + Arrays.toString(phoneNums));
        AppLog.LOG_I("backupUserKey JniDoeBackupUserKey phoneLengths  -> " + Arrays.toString(phoneLens));
        int retCode = DoeApi.JniDoeBackupUserKey(doeSessionId, userKeyLabel, phoneNums, phoneLens);
        AppLog.LOG_I("backupUserKey JniDoeBackupUserKey retCode  -> " + retCode);
        return retCode;
    }

    public static int restoreUserKeyWithPWD(int doeSessionId, String strPassword, String pixUserId, String userKeyLabel) {
        AppLog.LOG_I("restoreUserKeyWithPWD JniDoeRestorePreCreationUserKeyByPassword doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        // strPassword is not checked, so an empty password still reaches the native call.
        if (TextUtils.isEmpty(pixUserId) || TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        // The native call takes the label before pixUserId, the reverse of this method's
        // parameters.
        int retCode = DoeApi.JniDoeRestorePreCreationUserKeyByPassword(doeSessionId, strPassword, userKeyLabel, pixUserId);
        AppLog.LOG_I("restoreUserKeyWithPWD JniDoeRestorePreCreationUserKeyByPassword retCode  -> " + retCode);
        return retCode;
    }

    public static int createAuthKey(int doeSessionId, String userKeyLabel, RetAuthKeyLabel retAuthKeyLabel) {
        AppLog.LOG_I("createAuthKey JniDoeCreateAuthKey doeSessionId  -> " + doeSessionId + ", userKeyLabel -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        // The new auth key's label comes back in retAuthKeyLabel. It is derived from the given
        // user key label and session.
        int retCode = DoeApi.JniDoeCreateAuthKey(doeSessionId, userKeyLabel, retAuthKeyLabel);
        AppLog.LOG_I("createAuthKey JniDoeCreateAuthKey retCode  -> " + retCode);
        return retCode;
    }

    public static int getAuthKeyPublicKey(int doeSessionId, String authKeyLabel, RetPublicKey retPublicKey) {
        AppLog.LOG_I("getAuthKeyPublicKey JniDoeGetAuthKeyPubKey doeSessionId  -> " + doeSessionId + ", authKeyLabel -> " + authKeyLabel);
        if (TextUtils.isEmpty(authKeyLabel)) {
            return -2;
        }
        // The auth key label, not the user key label, is used to fetch this public key.
        int retCode = DoeApi.JniDoeGetAuthKeyPubKey(doeSessionId, authKeyLabel, retPublicKey);
        AppLog.LOG_I("getAuthKeyPublicKey JniDoeGetAuthKeyPubKey retCode  -> " + retCode);
        return retCode;
    }

    public static int issueAuthKeyLicense(int doeSessionId, String authInfo, String userKeyLabel, RetAuthKeyToken retAuthKeyToken) {
        AppLog.LOG_I("issueAuthKeyLicense JniDoeIssueAuthKeyLicense doeSessionId  -> " + doeSessionId + ", authInfo -> " + authInfo + ", strUserKeyLabel -> " + userKeyLabel);
        // Both the user key label and authInfo must be non-empty, or -2 is returned.
        if (TextUtils.isEmpty(userKeyLabel) || TextUtils.isEmpty(authInfo)) {
            return -2;
        }
        // The native call takes the label before authInfo, the reverse of this method's
        // parameters. The issued token comes back in retAuthKeyToken.
        int retCode = DoeApi.JniDoeIssueAuthKeyLicense(doeSessionId, userKeyLabel, authInfo, retAuthKeyToken);
        AppLog.LOG_I("issueAuthKeyLicense JniDoeIssueAuthKeyLicense retCode  -> " + retCode);
        return retCode;
    }

    public static int decryptDataWithAuthKey(int doeSessionId, String authKeyToken, String cipher, RetDecResult retDecResult) {
        AppLog.LOG_I("decryptDataWithAuthKey JniDoeAuthKeyDecrypt doeSessionId  -> " + doeSessionId);
        if (TextUtils.isEmpty(authKeyToken) || TextUtils.isEmpty(cipher)) {
            return -2;
        }
        // Decrypts with the given token and session rather than with a user key label.
        int retCode = DoeApi.JniDoeAuthKeyDecrypt(doeSessionId, authKeyToken, cipher, retDecResult);
        AppLog.LOG_I("decryptDataWithAuthKey JniDoeAuthKeyDecrypt retCode  -> " + retCode);
        return retCode;
    }

    public static int encryptDataWithPublicKey(String strPubKey, String data, RetEncResult retEncResult) {
        AppLog.LOG_I("encryptDataWithPublicKey JniDoeSM2PubKeyEncrypt strPubKey  -> " + strPubKey);
        if (TextUtils.isEmpty(strPubKey) || TextUtils.isEmpty(data)) {
            return -2;
        }
        // There is no session id. Encryption depends only on the given public key string and the
        // data.
        int retCode = DoeApi.JniDoeSM2PubKeyEncrypt(strPubKey, data, retEncResult);
        AppLog.LOG_I("encryptDataWithPublicKey JniDoePubKeyEncrypt retCode  -> " + retCode);
        return retCode;
    }

    public static int verifySignWithPublicKey(String strPubKey, String msg, String sign) {
        AppLog.LOG_I("verifySignWithPublicKey JniDoeSM2PubKeyVerify strPubKey  -> " + strPubKey + ", msg ->" + msg + ", sign -> " + sign);
        if (TextUtils.isEmpty(strPubKey) || TextUtils.isEmpty(msg) || TextUtils.isEmpty(sign)) {
            return -2;
        }
        // Returns the native verification code for the public key, message and signature strings,
        // each of which must be non-empty.
        int retCode = DoeApi.JniDoeSM2PubKeyVerify(strPubKey, msg, sign);
        AppLog.LOG_I("verifySignWithPublicKey JniDoePubKeyVerify retCode  -> " + retCode);
        return retCode;
    }
}
