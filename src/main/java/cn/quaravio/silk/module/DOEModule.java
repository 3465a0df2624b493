/*
 * Exposes a native DOE key library to React Native JavaScript as promise-based calls, each mapped
 * onto one static call in T0DoeUtils. doeInit points the library at a folder under the app's files
 * folder, and createSession turns a user id into a session id. The other calls take that id back
 * as a decimal string, along with key labels, tokens or data. Every call checks its string
 * arguments first and rejects with code "-2" when one is empty. It then resolves a map carrying
 * the library's return code and one result string, and rejects with "-1" on any thrown exception.
 */
package cn.quaravio.silk.module;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.cipher.T0DoeUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.sense.data.api.bean.RetAuthKeyLabel;
import com.sense.data.api.bean.RetAuthKeyToken;
import com.sense.data.api.bean.RetDecResult;
import com.sense.data.api.bean.RetEncResult;
import com.sense.data.api.bean.RetPublicKey;
import com.sense.data.api.bean.RetSessionId;
import com.sense.data.api.bean.RetSignResult;
import com.sense.data.api.bean.RetUserLabel;

import java.util.Arrays;

import javax.annotation.Nonnull;

public class DOEModule extends ReactContextBaseJavaModule  {
    /**
     * Registration name that JavaScript reaches the module under, as NativeModules.DOEModule; it
     * is returned by getName.
     */
    public final static String MODULE_NAME = "DOEModule";
    private static final String LOG_TAG = "DOEModule";

    /**
     * Application context, read only by doeInit to find the app's private files folder.
     */
    private Context context;

    /**
     * Keeps the application context rather than the React context, so the stored value stays valid
     * for the app's whole lifetime.
     */
    public DOEModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext.getApplicationContext();
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Result map of every successful call: "code" holds the library's return code and "data" holds
     * the result string, or "" when the call yields none. The promise is resolved with this map
     * even when code is non-zero, so JavaScript must check code itself.
     */
    private WritableMap buildSuccessResult(int code,String data) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("code",code);
        writableMap.putString("data",data);
        return writableMap;
    }

    private WritableMap buildErrorResult(int code,String errorMsg) {
        WritableMap writableMap = Arguments.createMap();
        writableMap.putInt("code",code);
        writableMap.putString("errorMsg",errorMsg);
        return writableMap;
    }

    /**
     * config is the DOE folder under the app's files folder, as initDOE takes it: "/doe" opens
     * files/doe/.
     */
    @ReactMethod
    public void doeInit(String config,Promise promise){
        // Each path settles the promise exactly once: an early return after a reject, a resolve at
        // the end, or a reject from the catch block.
        try {
            // TextUtils.isEmpty is true for both null and "", so a missing argument and an empty
            // one get the same "-2" rejection.
            if (TextUtils.isEmpty(config)) {
                promise.reject(String.valueOf(-2),"doeInit config is null !");
                return;
            }
            // The folder path is built by plain concatenation, so config must start with a slash.
            // For example, "/doe" gives "<filesDir>/doe/", while "doe" would give
            // "<filesDir>doe/".
            String dirPath = context.getFilesDir().toString() + config + "/";
            int retCode = T0DoeUtils.doeInit(dirPath);
            AppLog.LOG_I("doeInit doeInit retCode  -> " + retCode);
            // The init code is passed back unchanged and data is empty, so JavaScript learns of a
            // failed init only through code.
            promise.resolve(buildSuccessResult(retCode,""));
        }catch (Exception e) {
            // Any runtime exception ends up here, including a failure while building the path. It
            // becomes a "-1" rejection whose message carries the exception text.
            e.printStackTrace();
            AppLog.LOG_E("doeInit e -> " + e.toString());
            promise.reject(String.valueOf(-1),"doeInit is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Resolves the new session id as a decimal string, the form the other methods take it in.
     */
    @ReactMethod
    public void createSession(String strUserID,Promise promise){
        try {
            if (TextUtils.isEmpty(strUserID)) {
                promise.reject(String.valueOf(-2),"createSession strUserID is null !");
                return;
            }
            RetSessionId retSessionId = new RetSessionId();
            int retCode = T0DoeUtils.createSession(strUserID,retSessionId);
            AppLog.LOG_I("createSession createSession retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,String.valueOf(retSessionId.sessionId)));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("createSession e -> " + e.toString());
            promise.reject(String.valueOf(-1),"createSession is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Checks a user key label within a session. The answer lies only in the resolved code, and
     * data is always "".
     */
    @ReactMethod
    public void checkUserKeyLabelState(String doeSessionId,String userKeyLabel,Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"checkUserKeyLabelState sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"checkUserKeyLabelState userKeyLabel is null !");
                return;
            }
            // Integer.parseInt turns the session id from createSession back into an int. A
            // non-numeric id, or one outside the int range such as "99999999999", throws
            // NumberFormatException, which the catch below turns into a "-1" rejection.
            int retCode = T0DoeUtils.checkUserKeyLabelState(Integer.parseInt(doeSessionId),userKeyLabel);
            AppLog.LOG_I("checkUserKeyLabelState checkEccUserKeyState retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,""));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("checkUserKeyLabelState e -> " + e.toString());
            promise.reject(String.valueOf(-1),"checkUserKeyLabelState is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Resolves the user key's SM2 public key, the key the SM2 calls of this module work with.
     */
    @ReactMethod
    public void getUserPubKey(String doeSessionId,String userKeyLabel,Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"getUserPubKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"getUserPubKey userKeyLabel is null !");
                return;
            }
            RetPublicKey retPublicKey = new RetPublicKey();
            // The library fills retPublicKey as an out-parameter. Its string is resolved whatever
            // retCode is, so on failure data may be null or empty.
            int retCode = T0DoeUtils.getUserPubKey(Integer.parseInt(doeSessionId),userKeyLabel,retPublicKey);
            AppLog.LOG_I("getUserPubKey getEccPublicKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retPublicKey.strSm2PubKey));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("getUserPubKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"getUserPubKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Creates a user key in the session and resolves the new key's label. That label is what the
     * sign, decrypt, backup, restore and auth-key calls take as userKeyLabel.
     */
    @ReactMethod
    public void createUserKey(String doeSessionId,Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"createUserKey sessionId is null !");
                return;
            }
            RetUserLabel retUserLabel = new RetUserLabel();
            int retCode = T0DoeUtils.createUserKey(Integer.parseInt(doeSessionId),retUserLabel);
            AppLog.LOG_I("createUserKey createEccUserKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retUserLabel.userKeyLabel));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("createUserKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"createUserKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Signs signData with the user key. When isBase64Data is true, signData is passed on as given
     * and must already be Base64. When it is false, signData is encoded with charset first. The
     * decoded signature must be 64 bytes long, and the library is called again when it is not.
     */
    @ReactMethod
    public void signDataWithUserKey(String doeSessionId,String signData, String userKeyLabel,boolean isBase64Data, String charset,final Promise promise){
        try {
            // charset is used only on the non-Base64 path, but it is logged on both.
            AppLog.LOG_I("signDataWithUserKey isBase64Data  -> " + isBase64Data);
            AppLog.LOG_I("signDataWithUserKey charset  -> " + charset);
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"signDataWithUserKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(signData)) {
                promise.reject(String.valueOf(-2),"signDataWithUserKey signData is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"signDataWithUserKey userKeyLabel is null !");
                return;
            }
            RetSignResult retSignResult = new RetSignResult();
            // The -1 start value is always overwritten, because one of the two branches below
            // always runs.
            int retCode = -1;
            if (isBase64Data){
                retCode = T0DoeUtils.signDataWithUserKey(Integer.parseInt(doeSessionId),signData,userKeyLabel,retSignResult);
            }else {
                // getBytes(charset) throws UnsupportedEncodingException for an unknown charset
                // name, which leads to a "-1" rejection. A null charset makes getBytes throw
                // NullPointerException, which is likewise caught below.
                AppLog.LOG_D("signDataWithUserKey signData.hex  -> " + Stringutils.byte2Hex(signData.getBytes(charset)));
                // Plain text is turned into bytes with the given charset and then into Base64
                // without line breaks, the same form the first branch expects. For example, "abc"
                // in UTF-8 gives bytes 61 62 63, which encode to "YWJj".
                retCode = T0DoeUtils.signDataWithUserKey(Integer.parseInt(doeSessionId),Base64.encodeToString(signData.getBytes(charset),Base64.NO_WRAP),userKeyLabel,retSignResult);
            }
            AppLog.LOG_I("signDataWithUserKey retCode  -> " + retCode);
            AppLog.LOG_I("signDataWithUserKey retSignResult.sign  -> " + retSignResult.sign);
            String retSign = retSignResult.sign;
            // The loop runs only after a first success and ends on a non-zero code, a 64-byte
            // signature, or two retries, so signing happens at most three times. Example: the
            // first signature decodes to 63 bytes, the first retry to 65 and the second to 63.
            // retryCount then reaches 2 and the 63-byte signature is resolved with code 0.
            int retryCount = 0;
            // Sign again (at most twice) while the returned signature is not 64 bytes long
            while (retCode == 0 && Base64.decode(retSign,Base64.NO_WRAP).length != 64 && retryCount < 2){
                if (isBase64Data){
                    // A retry reuses the same retSignResult, so after the loop it holds only the
                    // latest signature.
                    retCode = T0DoeUtils.signDataWithUserKey(Integer.parseInt(doeSessionId),signData,userKeyLabel,retSignResult);
                }else {
                    AppLog.LOG_D("signDataWithUserKey signData.hex  -> " + Stringutils.byte2Hex(signData.getBytes(charset)));
                    retCode = T0DoeUtils.signDataWithUserKey(Integer.parseInt(doeSessionId),Base64.encodeToString(signData.getBytes(charset),Base64.NO_WRAP),userKeyLabel,retSignResult);
                }
                retSign = retSignResult.sign;
                retryCount ++;
                AppLog.LOG_I("signDataWithUserKey retry retCode  -> " + retCode);
                AppLog.LOG_I("signDataWithUserKey doeSessionId retSignResult.sign  -> " + retSignResult.sign);
            }
            // The last signature is resolved even if it never reached 64 bytes. If a retry
            // returned a non-zero code, that code is resolved together with whatever sign the bean
            // then holds.
            promise.resolve(buildSuccessResult(retCode,retSignResult.sign));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("signDataWithUserKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"signDataWithUserKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Decrypts cipherData with the user key and resolves the library's plainData string. That
     * string is passed through exactly as the library returns it, with no decoding here.
     */
    @ReactMethod
    public void decryptDataWithUserKey(String doeSessionId,String cipherData,String userKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"decryptDataWithUserKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(cipherData)) {
                promise.reject(String.valueOf(-2),"decryptDataWithUserKey cipher is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"decryptDataWithUserKey userKeyLabel is null !");
                return;
            }
            RetDecResult retDecResult = new RetDecResult();
            // cipherData is handed over unchanged, so it must already be in the form the library
            // expects.
            int retCode = T0DoeUtils.decryptDataWithUserKey(Integer.parseInt(doeSessionId),cipherData,userKeyLabel,retDecResult);
            AppLog.LOG_I("decryptDataWithUserKey decryptDataWithUserKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retDecResult.plainData));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("decryptDataWithUserKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"decryptDataWithUserKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Backs up the user key to phone numbers given as one comma-separated string. Each number is
     * sent together with its length.
     */
    @ReactMethod
    public void backupUserKey(String doeSessionId,String phoneNumbers,String userKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"backupUserKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(phoneNumbers)) {
                promise.reject(String.valueOf(-2),"backupUserKey phoneNumbers is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"backupUserKey userKeyLabel is null !");
                return;
            }
            // This log line splits the string a second time, separately from the split the library
            // call uses.
            AppLog.LOG_I("backupUserKey phoneNumbers : " + Arrays.toString(phoneNumbers.split(",")));
            // String.split drops trailing empty parts but keeps leading and inner ones. So "a,b,"
            // gives ["a","b"], while ",a" gives ["", "a"], an entry of length 0 that is still
            // sent.
            String[] phoneNumberList = phoneNumbers.split(",");
            int[] phoneNumberLenList = new int[phoneNumberList.length];
            // Each length is the String's char count, not its byte count. For example, "a,bb"
            // gives lengths [1,2], matching phoneNumberList index by index.
            for (int i = 0; i < phoneNumberList.length ;i++){
                phoneNumberLenList[i] = phoneNumberList[i].length();
            }
            AppLog.LOG_I("backupUserKey backupEccUserKey phoneNumbers : " + Arrays.toString(phoneNumberLenList));
            int retCode = T0DoeUtils.backupUserKey(Integer.parseInt(doeSessionId),phoneNumberList,phoneNumberLenList,userKeyLabel);
            AppLog.LOG_I("backupUserKey backupUserKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,""));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("backupUserKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"backupUserKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Restores the user key under userKeyLabel using a ticket and a password. All four arguments
     * must be non-empty, and only the code is resolved.
     */
    @ReactMethod
    public void restoreUserKeyWithPWD(String doeSessionId,String ticket,String pwd,String userKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(ticket)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD ticket is null !");
                return;
            }
            if (TextUtils.isEmpty(pwd)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD pwd is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD userKeyLabel is null !");
                return;
            }
            int retCode = T0DoeUtils.restoreUserKeyWithPWD(Integer.parseInt(doeSessionId),ticket,pwd,userKeyLabel);
            AppLog.LOG_I("restoreUserKeyWithPWD restoreUserKeyWithPWD retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,""));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("restoreUserKeyWithPWD e -> " + e.toString());
            promise.reject(String.valueOf(-1),"restoreUserKeyWithPWD is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Creates an auth key tied to userKeyLabel and resolves its label. getAuthKeyPublicKey takes
     * that label as authKeyLabel.
     */
    @ReactMethod
    public void createAuthKey(String doeSessionId,String userKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"restoreUserKeyWithPWD userKeyLabel is null !");
                return;
            }
            // The label comes back through the out-parameter bean and is resolved even when
            // retCode reports a failure.
            RetAuthKeyLabel retAuthKeyLabel = new RetAuthKeyLabel();
            int retCode = T0DoeUtils.createAuthKey(Integer.parseInt(doeSessionId),userKeyLabel,retAuthKeyLabel);
            AppLog.LOG_I("createAuthKey createAuthKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retAuthKeyLabel.authKeyLabel));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("createAuthKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"createAuthKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Same flow as getUserPubKey, but it reads the public key of an auth key named by its label
     * instead of a user key.
     */
    @ReactMethod
    public void getAuthKeyPublicKey(String doeSessionId,String authKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"getAuthKeyPublicKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(authKeyLabel)) {
                promise.reject(String.valueOf(-2),"getAuthKeyPublicKey authKeyLabel is null !");
                return;
            }
            RetPublicKey retPublicKey = new RetPublicKey();
            int retCode = T0DoeUtils.getAuthKeyPublicKey(Integer.parseInt(doeSessionId),authKeyLabel,retPublicKey);
            AppLog.LOG_I("getAuthKeyPublicKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retPublicKey.strSm2PubKey));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("getAuthKeyPublicKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"getAuthKeyPublicKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Issues a license for the user key from authInfo and resolves the resulting auth key token.
     * decryptDataWithAuthKey takes that token as authKeyToken.
     */
    @ReactMethod
    public void issueAuthKeyLicense(String doeSessionId,String authInfo,String userKeyLabel,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"issueAuthKeyLicense sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(authInfo)) {
                promise.reject(String.valueOf(-2),"issueAuthKeyLicense authInfo is null !");
                return;
            }
            if (TextUtils.isEmpty(userKeyLabel)) {
                promise.reject(String.valueOf(-2),"issueAuthKeyLicense strUserKeyLabel is null !");
                return;
            }
            RetAuthKeyToken retAuthKeyToken = new RetAuthKeyToken();
            int retCode = T0DoeUtils.issueAuthKeyLicense(Integer.parseInt(doeSessionId),authInfo,userKeyLabel,retAuthKeyToken);
            AppLog.LOG_I("issueAuthKeyLicense issueAuthKeyLicense retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retAuthKeyToken.authKeyToken));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("issueAuthKeyLicense e -> " + e.toString());
            promise.reject(String.valueOf(-1),"issueAuthKeyLicense is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Decrypts cipher using an auth key token rather than a user key label, and resolves plainData
     * the same way as decryptDataWithUserKey.
     */
    @ReactMethod
    public void decryptDataWithAuthKey(String doeSessionId,String authKeyToken,String cipher,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"decryptDataWithAuthKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(authKeyToken)) {
                promise.reject(String.valueOf(-2),"decryptDataWithAuthKey strAuthKeyToken is null !");
                return;
            }
            if (TextUtils.isEmpty(cipher)) {
                promise.reject(String.valueOf(-2),"decryptDataWithAuthKey cipher is null !");
                return;
            }
            RetDecResult retDecResult = new RetDecResult();
            int retCode = T0DoeUtils.decryptDataWithAuthKey(Integer.parseInt(doeSessionId),authKeyToken,cipher,retDecResult);
            AppLog.LOG_I("decryptDataWithAuthKey decryptDataWithAuthKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retDecResult.plainData));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("decryptDataWithAuthKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"decryptDataWithAuthKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Encrypts plain to the given public key string and resolves the library's cipherData.
     */
    @ReactMethod
    public void encryptDataWithPublicKey(String doeSessionId,String strPubKey,String plain,final Promise promise){
        try {
            if (TextUtils.isEmpty(doeSessionId)) {
                promise.reject(String.valueOf(-2),"decryptDataWithAuthKey sessionId is null !");
                return;
            }
            if (TextUtils.isEmpty(strPubKey)) {
                promise.reject(String.valueOf(-2),"encryptDataWithPublicKey strPubKey is null !");
                return;
            }
            if (TextUtils.isEmpty(plain)) {
                promise.reject(String.valueOf(-2),"encryptDataWithPublicKey plain is null !");
                return;
            }
            RetEncResult retEncResult = new RetEncResult();
            // The library call takes only the key and the plain text, so the public key string
            // alone decides the recipient.
            int retCode = T0DoeUtils.encryptDataWithPublicKey(strPubKey,plain,retEncResult);
            AppLog.LOG_I("encryptDataWithPublicKey encryptDataWithPublicKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,retEncResult.cipherData));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("encryptDataWithPublicKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"encryptDataWithPublicKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Checks sign against msg under strPubKey, with the outcome carried only by the resolved code.
     * Unlike the other calls, no session id is checked here.
     */
    @ReactMethod
    public void verifySignWithPublicKey(String doeSessionId,String strPubKey,String msg,String sign,final Promise promise){
        try {
            if (TextUtils.isEmpty(strPubKey)) {
                promise.reject(String.valueOf(-2),"verifySignWithPublicKey strPubKey is null !");
                return;
            }
            if (TextUtils.isEmpty(msg)) {
                promise.reject(String.valueOf(-2),"verifySignWithPublicKey msg is null !");
                return;
            }
            if (TextUtils.isEmpty(sign)) {
                promise.reject(String.valueOf(-2),"verifySignWithPublicKey sign is null !");
                return;
            }
            // msg and sign are handed over unchanged, so they must be in the same forms the
            // library used when signing.
            int retCode = T0DoeUtils.verifySignWithPublicKey(strPubKey,msg,sign);
            AppLog.LOG_I("verifySignWithPublicKey verifySignWithPublicKey retCode  -> " + retCode);
            promise.resolve(buildSuccessResult(retCode,""));
        }catch (Exception e) {
            e.printStackTrace();
            AppLog.LOG_E("verifySignWithPublicKey e -> " + e.toString());
            promise.reject(String.valueOf(-1),"verifySignWithPublicKey is err [ " + e.toString() + " ]");
        }
    }
}
