/*
 * Second temporary-password generator, with a 5-digit code and no reinforcement step.
 * generateTempPwd derives counter, extend and C the same way as TOTPGeneralManager and runs
 * HMAC-SHA256 over C with a key built by getKey, in one of two layouts chosen by sourceKey. It
 * interleaves the code's digits with B, d and e into 8 characters. getSecretKey, generateSeed,
 * generateTotp and generateCode expose the same key and code in byte or Base64 form, and the
 * string-based generateTempPwd rebuilds a password from a stored code. One shared instance lives
 * in mInstance.
 */
package cn.quaravio.silk.manage;

import android.text.TextUtils;
import android.util.Base64;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.utils.ByteUtils;
import cn.quaravio.silk.utils.TimeUtils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description: TOTP密码生成管理类
 */

public class TOTPManager {

    private static TOTPManager mInstance;
    /**
     * HMAC key for the no-argument generateTotpNum, used as its UTF-8 bytes.
     */
    private final String AUTH_KEY = "YOUR_TOTP_AUTH_KEY";
    /**
     * Digit count of the HMAC-SHA256 code; assembleTempPwd's substring offsets need at least five
     * characters.
     */
    private final int PASS_CODE_LENGTH = 5;


    private String[] hexStr = {
            "100",
            "000",
            "001",
            "010",
            "000",
            "001",
            "011"
    };

    public static TOTPManager getInstance() {
        if (mInstance == null) {
            mInstance = new TOTPManager();
        }

        return mInstance;
    }
    public String generateTotpNum() throws Exception {
        // Uses HMAC-SHA1 with a 6-digit result and a counter from TimeUtils.getValueAtTime, unlike
        // the 5-digit HMAC-SHA256 path used for temporary passwords.
        return TOTPManager.getInstance().generateResponseCode(AUTH_KEY, "HMACSHA1", TimeUtils.getValueAtTime(),6);
    }
    public String generateTotpNum(byte[] seed,long counter) {
        return TOTPManager.getInstance().generateResponseCode(seed, counter);
    }
    private String padOutput(int value, int digits) {
        String result = Integer.toString(value);
        for(int i=result.length(); i< digits; i++){//高位补0

            result = "0" + result;
        }



        return result;
    }

    /**
     * 生成rfc文档协议的totp密码
     * @param secret Hmac的key
     * @param algorithm 使用的Hmac算法
     * @param counter gap:(curTime - starTime /step)作为参数
     * @param digits 用几位Hmac算法的结果作为密码
     * @return 密码
     * @throws Exception
     */
    public String generateResponseCode(String secret, String algorithm, long counter, int digits) throws Exception {
        byte[] seed = secret.getBytes("UTF-8");
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(seed, ""));
        byte[] value = mac.doFinal(ByteUtils.long2bytes(counter));
        // Example with 6 digits: bytes2int of the digest modulo 1,000,000 keeps its last six
        // decimal digits, left-padded to six characters.
        int num = ByteUtils.bytes2int(value) % Double.valueOf(Math.pow(10, digits)).intValue();

        return padOutput(num, digits);
    }
    private String generateResponseCode(byte[] seed, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed, "HmacSHA256"));
            byte[] value = mac.doFinal(ByteUtils.long2bytes(counter));
            // Same reduction with PASS_CODE_LENGTH 5, modulo 100,000 and padded to five
            // characters; any exception, such as one from a null key, gives "".
            int num = ByteUtils.bytes2int(value) % Double.valueOf(Math.pow(10, PASS_CODE_LENGTH)).intValue();

            String tempPwd = padOutput(num, PASS_CODE_LENGTH);

            return tempPwd;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    /**
     * 拼接secretBytes与salt（或salt的md5）
     * @param secret // secret
     * @param salt
     * @return
     */
    public byte[] getKey(String secret,String salt, boolean sourceKey) {
        // Both strings must be non-empty; otherwise null is returned, which makes
        // generateResponseCode fall back to "".
        if(!TextUtils.isEmpty(secret) && !TextUtils.isEmpty(salt)) {
            byte[] secretBytes = new byte[0];
            byte[] md5 = new byte[0];
            // sourceKey true: Base64 key plus the raw bytes of salt in the platform default
            // charset. false: hex key reversed plus getMD5 of salt.
            if (sourceKey) {
                secretBytes = Base64.decode(secret,Base64.NO_WRAP);
                md5 = salt.getBytes();
            } else {
                secretBytes = Stringutils.bytesReverseOrder(Stringutils.hexToBytes(secret));
                md5 = Stringutils.getMD5(salt);
            }
            // Unlike TOTPGeneralManager.getKey, no trailing secret bytes are dropped: the key is
            // all secret bytes followed directly by the salt bytes.
            byte realKey[] = new byte[secretBytes.length+md5.length];
            System.arraycopy(secretBytes,0,realKey,0,secretBytes.length);
            System.arraycopy(md5,0,realKey,secretBytes.length,md5.length);
            return realKey;
        }
        return null;
    }

    /**
     * 生成临时密码完整流程
     * @param secret
     * @param paramDBStr
     * @param paramBStr 随机因子B
     * @param timeStep
     * @param startTime
     * @param baseTime
     * @param duration
     * @param openBetween
     * @param sourceKey
     * @param promise (true：字符串 false：错误码)
     */
    public void generateTempPwd(String secret, String paramDBStr,
                                int paramBStr, int timeStep,
                                String startTime, String baseTime, int duration, int openBetween, boolean sourceKey, Promise promise) {
        long currMin = TimeUtils.stringToGMTLong(startTime)/1000/60;//当前时间
        long baseMin = TimeUtils.stringToLong(baseTime)/1000/60;//基础时间

        AppLog.LOG_D("generateTempPwd randomB -> " + paramBStr);

        // Example: 90 minutes after baseTime with timeStep 30 gives counter 3; integer division
        // drops partial steps.
        long counter = (currMin-baseMin)/timeStep;
        AppLog.LOG_D("generateTempPwd counter -> " + counter + ", duration -> " + duration);

        long extend;
        extend = getExtend(TimeUtils.stringToGMTLong(startTime),openBetween);
        AppLog.LOG_D("generateTempPwd extend -> " + extend);
        long C = getC(extend, counter,paramBStr,duration);
        AppLog.LOG_D("generateTempPwd c -> " + C);

        // The code is computed over C, not counter, so C must be stored to reproduce the password
        // later.
        String totpNum = TOTPManager.getInstance().generateResponseCode(getKey(secret,paramDBStr,sourceKey),C);
        // Example: paramBStr 8 and duration 4 give 12, stored as d 2.
        int d = paramBStr + duration;//10进制 (要确保d,e值位于0-9）
        if (d >= 10) {
            d = d -10;//保证不会超过1位数
        }

        AppLog.LOG_D("generateTempPwd duration 2 -> " + duration);

        long e = paramBStr +extend;//10进制
        if (e >= 10) {
            e = e -10;
        }

        AppLog.LOG_D("generateTempPwd extend 2 -> " + e);
        String tempPwd = assembleTempPwd(totpNum,paramBStr,d,e);
        AppLog.LOG_D("generateTempPwd passCode -> " + tempPwd);
        WritableMap map = Arguments.createMap();
        // Unlike TOTPGeneralManager, the password is returned without a prefix or key-based
        // reinforcement.
        map.putString("tempPwd",tempPwd);
        map.putInt("randomB", paramBStr);
        // The long values C and e are sent as strings because WritableMap.putInt takes an int.
        map.putString("c", String.valueOf(C));
        map.putInt("d", d);
        map.putString("e", String.valueOf(e));
        promise.resolve(map);//Success
    }
    /**
     * 获得随机因子
     * <p>
     *   如果一条凭证都没有则直接生成，否则重复生成随机数直到未被使用过
     * </p>
     * @param tempPwdInfos
     * @return paramB
     */
    private int getRandomB(ReadableArray tempPwdInfos) {
        int B;
        // A non-empty list of used B values goes to the retry loop; otherwise any digit from 0 to
        // 9 is taken.
        if (tempPwdInfos != null && tempPwdInfos.size() > 0) {
            // 生成未被使用的随机数
            B = recursionGetRandomB(tempPwdInfos);
        } else {//生成新的有效随机数
            B = getRandom();
        }
        return B;
    }
    /**
     * 重复生成参数B，直到与已使用的值都不相同
     * @param tempPwdInfos
     */
    private int recursionGetRandomB(ReadableArray tempPwdInfos) {
        int B;
        retry:
        while (true) {
            // The loop ends only when a drawn digit is absent from tempPwdInfos, so the list must
            // leave at least one digit from 0 to 9 unused.
            B = getRandom();
            if (tempPwdInfos == null || tempPwdInfos.size() <= 0) {
                break;
            }
            for (int i = 0; i < tempPwdInfos.size(); i++) {
                if (B == tempPwdInfos.getInt(i)) {//已被使用，重新生成
                    continue retry;
                }
            }
            return B;
        }
        AppLog.LOG_E("recursionGetRandomB tempPwdInfos is err!");
        return B;
    }

    private int getRandom() {
        return new Random().nextInt(10);//0-9
    }
    public long getExtend(long timeMillis, int openBetween){
        String isOpenBetween = openBetween==1?"1":"0";//上半部分是周几，下半部分是开关状态
        int week = TimeUtils.getDayofWeek(timeMillis);
        AppLog.LOG_D("generateTotpNum week -> " + week);
        // week indexes hexStr from 1, so getDayofWeek must return 1 to 7; the entry plus the
        // switch bit form a 4-character binary string, so extend is 0 to 15.
        String hexExtend = hexStr[week-1] + isOpenBetween;
        AppLog.LOG_D("generateTotpNum hexExtend -> " + hexExtend);
        long extend = Long.parseLong(hexExtend,2);
        return extend;
    }
    private long getC(long extend, long counter, int B, int duration){
        AppLog.LOG_D("generateTotpNum extend -> " + extend);
        // extend sits from bit 28 up, duration in bits 24 to 27 and counter in the low 24 bits.
        // Example: extend 3, duration 2, counter 5 and B 1 give 0x32000005 ^ 0x01010101 =
        // 0x33010104.
        long hexStr = (extend << 28) | (duration << 24) | counter;//逻辑数据最前
        long C = hexStr^B^(B<<8)^(B<<16)^(B<<24);
        return C;
    }
    public String assembleTempPwd(String totpNum, int B, int d, long e){
        StringBuilder tempPwd = new StringBuilder();
        // Example: totpNum "12345", B 7, d 2 and e 3 give "1"+"7"+"23"+"2"+"45"+"3" = "17232453";
        // only the first five code characters are used.
        tempPwd.append(totpNum.substring(0,1));
        tempPwd.append(B);
        tempPwd.append(totpNum.substring(1,3));
        tempPwd.append(d);
        tempPwd.append(totpNum.substring(3,5));
        tempPwd.append(e);
        AppLog.LOG_D("assembleTempPwd tempPwd -> " + tempPwd.toString());
        return tempPwd.toString();
    }

    /**
     * 根据已有参数重新生成完整的临时密码
     * @param secret
     * @param paramDBStr
     * @param counter
     * @param paramBStr 随机因子
     * @param duration
     * @param extend
     * @param sourceKey
     * @param promise (true：字符串 false：错误码)
     */
    public void openCompletePassword(String secret, String paramDBStr, long counter,int paramBStr, int duration, long extend,boolean sourceKey, Promise promise) {
        // Reproduces generateTempPwd's output only when given that call's c as counter and its d
        // and e as duration and extend, since these are placed unchanged.
        String totpNum = TOTPManager.getInstance().generateResponseCode(getKey(secret,paramDBStr, sourceKey),counter);
        String assembleTempPwd = assembleTempPwd(totpNum,paramBStr,duration,extend);
        promise.resolve(assembleTempPwd);//Success
    }
    /**
     * 旧版页面的临时密码密钥：门锁编号（十六进制，倒序）接管理密码的 MD5，即 getKey(sn, pwd, false)
     */
    public byte[] getSecretKey(String lockSn, String managePwd) {
        return getKey(lockSn, managePwd, false);
    }

    /**
     * 同一密钥的文本形式（Base64），generateCode 用它算出 TOTP 码；缺编号或密码时为 ""
     */
    public String generateSeed(String lockSn, String managePwd) {
        byte[] key = getSecretKey(lockSn, managePwd);
        return key == null ? "" : Base64.encodeToString(key, Base64.NO_WRAP);
    }

    /**
     * Static entry that runs the 5-digit HMAC-SHA256 path on the shared instance.
     */
    public static String generateTotp(byte[] secretKey, long counter) {
        return getInstance().generateTotpNum(secretKey, counter);
    }

    public static String generateCode(String seed, long counter) {
        // Example: generateCode(generateSeed(sn, pwd), n) equals generateTotp(getSecretKey(sn,
        // pwd), n). An empty seed decodes to an empty key, which SecretKeySpec rejects, so the
        // code is "".
        return generateTotp(Base64.decode(seed, Base64.NO_WRAP), counter);
    }

    public String encodePassCode(String totpNum, int randomB, int duration, long extend) {
        // Gives the same result as the four-argument generateTempPwd, including "" for an empty
        // code.
        return generateTempPwd(totpNum, randomB, duration, extend);
    }

    /**
     * 由 TOTP 码和记下的 B、d、e 重新拼出临时密码；TOTP 码为空（密钥不可用）时为 ""
     */
    public String generateTempPwd(String totpNum, int randomB, int duration, long extend) {
        // assembleTempPwd needs at least five characters, so the empty code from a failed HMAC is
        // checked for here.
        return TextUtils.isEmpty(totpNum) ? "" : assembleTempPwd(totpNum, randomB, duration, extend);
    }

    /**
     * 临时密码数据升级处理（空实现）
     * @param data
     */
    public void upgradeTempPwdData(String data, Promise promise) {
    }
}
