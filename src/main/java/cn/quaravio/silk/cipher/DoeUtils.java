/*
 * Wraps the native DoeApi calls around one process-wide session and one current user key, both
 * kept in static fields. configDoeDomain writes the server URL file and doeInit starts the native
 * layer. createSession records the session id, and the create, import, check and restore calls
 * record the key label. The sign, encrypt, decrypt, backup and restore calls then read those
 * fields, so a session and a label must be set first, or they run with session id 0 and a null
 * label. Apart from configDoeDomain, the wrappers return the native code, and all but doeInit,
 * createEccUserKey, importEccUserKey and genEccUserKeyRestoreCode can return -2 when input is
 * rejected before the native call.
 */
package cn.quaravio.silk.cipher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.ble.utils.AppLog;

import com.sense.data.api.DoeApi;
import com.sense.data.api.bean.RetDecResult;
import com.sense.data.api.bean.RetEncResult;
import com.sense.data.api.bean.RetPublicKey;
import com.sense.data.api.bean.RetSessionId;
import com.sense.data.api.bean.RetSignResult;
import com.sense.data.api.bean.RetUserLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class DoeUtils {
    private static final String TAG = "AYDoeUtils";
    /**
     * Session id kept from the last successful createSession. It stays 0 until then and is passed
     * to every session-based native call in this class.
     */
    private static int doeSessionId;
    /**
     * Label of the current user key, null until first set. Create and import set it only on
     * success. The check, password-restore and pre-creation methods set it before their native
     * call, so it changes even when that call fails.
     */
    private static String strUserKeyLabel;

    /**
     * 配置云端域名
     */
    public static boolean configDoeDomain(Context context, String context_name, String DoeUrl, String TokenUrl, String KeyUrl) {
        // The getFilesDir() string is joined to context_name with no separator added, so
        // context_name must supply its own leading slash. For example, files dir F and name "/a"
        // give F/a/DOE/config/.
        String doeDomain = context.getFilesDir() + context_name + "/DOE/config/";
        String doeCloudFileName = "doe_cloud.xml";
        File doeDirectory = new File(doeDomain);
        if (!doeDirectory.exists()) {
            // A failed mkdirs returns false before any file is written. An existing directory
            // skips this step.
            if (!doeDirectory.mkdirs()) {
                return false;
            }
        }
        File doeCloudFile = new File(doeDirectory, doeCloudFileName);
        String doeConfig = buildDoeConfigXml(DoeUrl, TokenUrl, KeyUrl);
        // FileOutputStream replaces any earlier doe_cloud.xml, and try-with-resources closes the
        // stream on both paths. getBytes uses the platform default charset.
        try (FileOutputStream fos = new FileOutputStream(doeCloudFile)) {
            fos.write(doeConfig.getBytes());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a fixed svr_cfg/svr_url document with the three URLs inserted as given, without
     * escaping.
     */
    private static String buildDoeConfigXml(String DoeUrl, String TokenUrl, String KeyUrl) {
        StringBuilder doeConfig = new StringBuilder();
        doeConfig.append("<svr_cfg>\n");
        doeConfig.append("    <svr_url>\n");
        doeConfig.append("        <doe_svr_url>").append(DoeUrl).append("</doe_svr_url>\n");
        doeConfig.append("        <token_svr_url>").append(TokenUrl).append("</token_svr_url>\n");
        doeConfig.append("        <key_svr_url>").append(KeyUrl).append("</key_svr_url>\n");
        doeConfig.append("    </svr_url>\n");
        doeConfig.append("</svr_cfg>");
        return doeConfig.toString();
    }

    /**
     * 初始化环境
     */
    public static int doeInit(String tmpPath, String logPathName, String logFileName, String keyFileRelativePath) {
        AppLog.LOG_I(TAG, "initDOE JniDoeInit dirPath  -> " + tmpPath);
        // Only tmpPath reaches the native init, and there is no empty check here, unlike
        // T0DoeUtils.doeInit.
        int retCode = DoeApi.JniDoeInit(tmpPath);
        AppLog.LOG_I(TAG, "initDOE JniDoeInit retCode  -> " + retCode);
        return retCode;
    }

    public static int createSession(String sessionTicket, RetSessionId retSessionId) {
        AppLog.LOG_I(TAG, "createSession JniDoeEstablishSession");
        // An empty or null ticket returns -2 without a native call, and the stored session id
        // keeps its old value.
        if (TextUtils.isEmpty(sessionTicket)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeEstablishSession(sessionTicket, retSessionId);
        AppLog.LOG_I("createSession JniDoeEstablishSession retCode  -> " + retCode);
        // Only a 0 result replaces the stored session id, so a failed attempt leaves the previous
        // session in use.
        if (retCode == 0) {
            doeSessionId = retSessionId.sessionId;
        }
        return retCode;
    }

    /**
     * 创建一个ECC算法用户密钥
     */
    public static int createEccUserKey(int eccUserKeyType, RetUserLabel retUserLabel) {
        AppLog.LOG_I(TAG, "createEccUserKey JniDoeCreateEccUserKey curvesType  -> " + eccUserKeyType);
        // There is no input check. The stored session id and the caller's curve type go straight
        // to the native call.
        int retCode = DoeApi.JniDoeCreateEccUserKey(doeSessionId, eccUserKeyType, retUserLabel);
        AppLog.LOG_I("createEccUserKey createEccUserKey retCode  -> " + retCode);
        if (retCode == 0) {
            strUserKeyLabel = retUserLabel.userKeyLabel;
        }
        AppLog.LOG_I("createEccUserKey JniDoeCreateEccUserKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 导入ECC算法用户密钥
     */
    public static int importEccUserKey(byte[] priKey, byte[] pubKey, int eccUserKeyType, RetUserLabel retUserLabel) {
        // NO_WRAP gives each key as a single Base64 line with no line breaks.
        String strPriKey = Base64.encodeToString(priKey, Base64.NO_WRAP);
        String strPubKey = Base64.encodeToString(pubKey, Base64.NO_WRAP);
        int retCode = DoeApi.JniDoeImportEccUserKey(doeSessionId, strPriKey, strPubKey, eccUserKeyType, retUserLabel);
        if (retCode == 0) {
            strUserKeyLabel = retUserLabel.userKeyLabel;
        }
        AppLog.LOG_I("createEccUserKey JniDoeImportEccUserKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥标签状态查询
     */
    public static int checkEccUserKeyState(String userKeyLabel) {
        AppLog.LOG_I(TAG, "checkEccUserKeyState JniDoeCheckUserKeyState userKeyLabel  -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        // The label is stored before the state query, so later calls use it whatever this returns.
        strUserKeyLabel = userKeyLabel;
        int retCode = DoeApi.JniDoeCheckUserKeyState(doeSessionId, userKeyLabel);
        AppLog.LOG_I("checkUserKeyLabelState JniDoeCheckEccUserKeyState retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥公钥查询
     */
    public static int getEccPublicKey(String userKeyLabel, RetPublicKey retPublicKey) {
        AppLog.LOG_I(TAG, "getEccPublicKey JniDoeGetPublicKey userKeyLabel  -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeGetPublicKey(doeSessionId, userKeyLabel, retPublicKey);
        AppLog.LOG_I("getEccPublicKey JniDoeGetEccPublicKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * Uses the stored label. If none has been set, the overload above returns -2.
     */
    public static int getEccPublicKey(RetPublicKey retPublicKey) {
        return getEccPublicKey(strUserKeyLabel, retPublicKey);
    }

    /**
     * 用户密钥签名函数
     */
    public static int eccSignData(byte[] sourceData, RetSignResult retSignResult) {
        // A null or zero-length input returns -2 before anything is encoded.
        if (sourceData == null || sourceData.length == 0) {
            return -2;
        }
        AppLog.LOG_I("JniDoeEccSignData JniDoeEccSignData strUserKeyLabel  -> " + strUserKeyLabel);
        // The raw bytes are sent as one unwrapped Base64 string signed with the stored label.
        String content = Base64.encodeToString(sourceData, Base64.NO_WRAP);
        int retCode = DoeApi.JniDoeEccSignData(doeSessionId, strUserKeyLabel, content, retSignResult);
        AppLog.LOG_I("JniDoeEccSignData JniDoeEccSignData retCode  -> " + retCode + ", retSignResult : " + retSignResult.sign);
        // After signing, the public key of the same label is fetched only to be logged. Its return
        // code is dropped, and the method returns the signing code.
        RetPublicKey retPublicKey = new RetPublicKey();
        getEccPublicKey(retPublicKey);
        AppLog.LOG_I("JniDoeEccSignData getEccPublicKey retPublicKey  -> " + retPublicKey.strEccPubKey);
        return retCode;
    }

    /**
     * 用户密钥加密函数
     */
    public static int eccEncryptData(String sourceData, RetEncResult retEncResult) {
        AppLog.LOG_I("eccEncryptData JniDoeEccEncryptData strUserKeyLabel  -> " + strUserKeyLabel);
        if (TextUtils.isEmpty(sourceData)) {
            return -2;
        }
        // The plaintext string is passed as given, with no Base64 step, unlike eccSignData.
        int retCode = DoeApi.JniDoeEccEncryptData(doeSessionId, strUserKeyLabel, sourceData, retEncResult);
        AppLog.LOG_I("eccEncryptData JniDoeEccEncryptData retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥解密函数
     */
    public static int eccDecryptData(String cipherText, RetDecResult retDecResult) {
        AppLog.LOG_I("eccDecryptData JniDoeEccDecryptData strUserKeyLabel  -> " + strUserKeyLabel);
        if (TextUtils.isEmpty(cipherText)) {
            return -2;
        }
        int retCode = DoeApi.JniDoeEccDecryptData(doeSessionId, strUserKeyLabel, cipherText, retDecResult);
        AppLog.LOG_I("eoeEccDecryptData JniDoeEccDecryptData retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥备份函数
     */
    public static int backupEccUserKey(String[] phoneNums, int[] phoneLens) {
        // Only phoneNums is checked. phoneLens is forwarded as given, null included.
        if (phoneNums == null || phoneNums.length == 0) {
            return -2;
        }
        AppLog.LOG_I("backupEccUserKey JniDoeBackupUserKey strPhoneNums  -> " + Arrays.toString(phoneNums));
        AppLog.LOG_I("backupEccUserKey JniDoeBackupUserKey phoneLengths  -> " + Arrays.toString(phoneLens));
        AppLog.LOG_I("backupEccUserKey JniDoeBackupUserKey strUserKeyLabel  -> " + strUserKeyLabel);
        int retCode = DoeApi.JniDoeBackupUserKey(doeSessionId, strUserKeyLabel, phoneNums, phoneLens);
        AppLog.LOG_I("backupEccUserKey JniDoeBackupEccUserKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥恢复验证码生成
     */
    public static int genEccUserKeyRestoreCode(String phoneNum, int codeLen) {
        AppLog.LOG_I("genEccUserKeyRestoreCode JniDoeGenUserKeyRestoreCode strPhoneNum  -> " + phoneNum + ", strUserKeyLabel -> " + strUserKeyLabel);
        // There are no input checks. The phone number and code length go straight to the native
        // call with the stored label.
        int retCode = DoeApi.JniDoeGenUserKeyRestoreCode(doeSessionId, strUserKeyLabel, phoneNum, codeLen);
        AppLog.LOG_I("genEccUserKeyRestoreCode JniDoeGenEccUserKeyRestoreCode retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户密钥恢复
     */
    public static int restoreEccUserKey(String code) {
        AppLog.LOG_I("restoreEccUserKey JniDoeRestoreUserKey strUserKeyLabel -> " + strUserKeyLabel);
        if (TextUtils.isEmpty(code)) {
            return -2;
        }
        // restoreEccUserKey passes the code for the stored label, which must already name the key
        // to recover.
        int retCode = DoeApi.JniDoeRestoreUserKey(doeSessionId, strUserKeyLabel, code);
        AppLog.LOG_I("restoreEccUserKey JniDoeRestoreEccUserKey retCode  -> " + retCode);
        return retCode;
    }

    /**
     * 用户通过密码获取预置用户的密钥
     */
    public static int restoreUserKeyWithPWD(String strPassword, String userKeyLabel, String pixUserCode) {
        AppLog.LOG_I("restoreUserKeyWithPWD JniDoeRestorePreCreationUserKeyByPassword userKeyLabel -> " + userKeyLabel);
        if (TextUtils.isEmpty(strPassword) || TextUtils.isEmpty(userKeyLabel) || TextUtils.isEmpty(pixUserCode)) {
            return -2;
        }
        // The label is stored before the call, and the native call takes the label before
        // pixUserCode, the reverse of this method's parameters.
        strUserKeyLabel = userKeyLabel;
        int retCode = DoeApi.JniDoeRestorePreCreationUserKeyByPassword(doeSessionId, strPassword, userKeyLabel, pixUserCode);
        AppLog.LOG_I("restoreUserKeyWithPWD JniDoeRestorePreCreationUserKeyByPassword retCode  -> " + retCode);
        return retCode;
    }

    public static int createPreCreationUserKeyEccKey(String userKeyLabel) {
        AppLog.LOG_I("createPreCreationUserKeyEccKey JniDoeCreatePreCreationUserKeyEccKey userKeyLabel  -> " + userKeyLabel);
        if (TextUtils.isEmpty(userKeyLabel)) {
            return -2;
        }
        strUserKeyLabel = userKeyLabel;
        // The stored session id and the given label are passed with a fixed last argument of 0.
        int retCode = DoeApi.JniDoeCreatePreCreationUserKeyEccKey(doeSessionId, userKeyLabel, 0);
        AppLog.LOG_I("createPreCreationUserKeyEccKey JniDoeCreatePreCreationUserKeyEccKey retCode  -> " + retCode);
        return retCode;
    }
}
