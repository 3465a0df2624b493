/*
 * Builds numeric temporary passwords and hands them to React Native promises. generateTempPwd
 * turns the start and base times into a step counter. It packs that counter with a weekday/switch
 * value (extend), the duration and a random digit B into C, then runs HMAC-SHA256 over C with a
 * key made by getKey. The 7-digit code, B, d and e are concatenated, then reinforced with a
 * two-digit prefix and the key's last four bytes. openCompletePassword repeats the last stages
 * from a stored C, d and e, and one shared instance lives in mInstance.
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

import java.security.GeneralSecurityException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * @description: TOTP密码生成管理类
 */

public class TOTPGeneralManager {

    private static TOTPGeneralManager mInstance;//当前对象实例

    /**
     * 授权码
     */
    private final String AUTH_KEY = "YOUR_TOTP_AUTH_KEY";
    /**
     * 密码的长度
     */
    private final int PASS_CODE_LENGTH = 7;

    /**
     * 星期与二进制值的对应关系
     */
    private String[] hexStr = {
            "100",
            "000",
            "001",
            "010",
            "000",
            "001",
            "011"
    };

    /**
     * Count of trailing key bytes that getKey leaves out of the HMAC key and that reinforceTempPwd
     * adds to the password number instead.
     */
    private int xorKeyLength = 4;

    /**
     * 获取当前对象实例
     *
     * @return 对象实例
     */
    public static TOTPGeneralManager getInstance() {
        if (mInstance == null) {
            mInstance = new TOTPGeneralManager();
        }
        return mInstance;
    }

    /**
     * 生成临时密码完整流程
     * @param seed          密钥种子
     * @param salt          锁信息加密，用于哈希加密的盐
     * @param randomB       随机数B
     * @param timeStep      步长
     * @param startTime     当前时间
     * @param baseTime      基础时间
     * @param duration      周期有效值
     * @param extendFlag    时间开关状态
     * @param prefix        密码前缀
     * @param unlockAesKey  解锁AES密钥（Base64）
     * @param promise       回调 true：字符串 false：错误码
     */
    public void generateTempPwd(String seed, String salt, int randomB, int timeStep, String startTime, String baseTime, int duration, int extendFlag, int prefix, String unlockAesKey, Promise promise) throws GeneralSecurityException {
        // Both times are reduced to whole minutes before the difference is taken, so seconds never
        // affect the counter.
        long currMin = TimeUtils.stringToGMTLong(startTime)/1000/60;//当前时间 gap：(当前时间戳-基础时间戳)/步长
        long baseMin = TimeUtils.stringToLong(baseTime)/1000/60;//基础时间

        AppLog.LOG_D("generateTempPwd randomB -> " + randomB);
        // Example: a 120-minute gap with timeStep 60 gives counter 2; timeStep 0 throws
        // ArithmeticException.
        long counter = (currMin-baseMin)/timeStep;
        AppLog.LOG_D("generateTempPwd counter -> " + counter + ", duration -> " + duration);

        long extend;
        extend = getExtend(TimeUtils.stringToGMTLong(startTime),extendFlag);
        AppLog.LOG_D("generateTempPwd extend -> " + extend);
        long c = getC(extend, counter, randomB, duration);
        AppLog.LOG_D("generateTempPwd c -> " + c);
        String totpNum = generateTotpNum(getKey(unlockAesKey, salt),c);
        // Example: randomB 7 and duration 5 give 12, stored as 2; the single subtraction keeps d
        // to one digit only while the sum is below 20.
        int d = randomB + duration;//10进制 (要确保d,e值位于0-9）
        if (d >= 10) {
            d = d - 10;//保证不会超过1位数
        }
        AppLog.LOG_D("generateTempPwd duration 2 -> " + duration);
        // Built like d, but from extend; extend comes from a 4-character binary string, so it
        // ranges from 0 to 15.
        long e = randomB + extend;//10进制
        if (e >= 10) {
            e = e - 10;
        }
        AppLog.LOG_D("generateTempPwd extend 2 -> " + e);
        String assembleTempPwd = assembleTempPwd(totpNum,randomB,d,e);
        // The assembled string has 10 characters when B, d and e are single digits; after
        // reinforcement the password is a two-digit prefix plus ten digits.
        assembleTempPwd = reinforceTempPwd(prefix, assembleTempPwd, unlockAesKey);
        WritableMap map = Arguments.createMap();
        map.putString("tempPwd",assembleTempPwd);
        map.putInt("randomB", randomB);
        // WritableMap.putInt takes only an int, so the long values C and e are sent as strings.
        map.putString("c", String.valueOf(c));
        map.putInt("d", d);
        map.putString("e", String.valueOf(e));
        promise.resolve(map);//Success
    }

    /**
     * Recomputes a password from values an earlier generateTempPwd returned. counter must be that
     * call's c, and duration and extend must be its already-reduced d and e, because
     * assembleTempPwd appends them unchanged.
     */
    public void openCompletePassword(String seed, String salt,long counter,int randomB,int duration, long extend, int prefix, String unlockAesKey, Promise promise) throws GeneralSecurityException {
        String totpNum = generateTotpNum(getKey(unlockAesKey, salt),counter);
        String assembleTempPwd = assembleTempPwd(totpNum,randomB,duration,extend);
        assembleTempPwd = reinforceTempPwd(prefix,assembleTempPwd, unlockAesKey);
        promise.resolve(assembleTempPwd);//Success
    }

    /**
     * 合并密钥（去掉末尾xorKeyLength字节）与md5
     * @param keyBase64
     * @param md5
     * @return
     */
    public byte[] getKey(String keyBase64,String md5) {
        // An empty keyBase64 gives null, which makes generateResponseCode fail inside its try
        // block and return "".
        if(!TextUtils.isEmpty(keyBase64)) {
            byte[] key_src = Base64.decode(keyBase64,Base64.NO_WRAP);
            byte[] md5_dst;
            if (!TextUtils.isEmpty(md5)) {
                md5_dst = Stringutils.getMD5(md5);
            } else {
                md5_dst = new byte[0];
            }
            // Layout: the decoded key minus its last xorKeyLength bytes, followed by getMD5 of the
            // salt, or nothing when the salt is empty. Example: a 16-byte key contributes its
            // first 12 bytes. A key shorter than xorKeyLength bytes gives a negative array size
            // and throws.
            byte realKey[] = new byte[key_src.length-xorKeyLength+md5_dst.length];
            System.arraycopy(key_src,0,realKey,0,key_src.length-xorKeyLength);
            System.arraycopy(md5_dst,0,realKey,key_src.length-xorKeyLength,md5_dst.length);
            return realKey;
        }
        return null;
    }
    /**
     * 获得随机因子
     * <p>
     *   如果一条凭证都没有则直接生成，否则重复生成随机数直到未被使用过
     * </p>
     * @param tempPwdInfos
     * @return B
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
                // Reached only with a null or empty list, which getRandomB never passes; the drawn
                // digit is then returned after an error log.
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
    /**
     * 生成随机数
     * @return
     */
    private int getRandom() {
        return new Random().nextInt(10);//0-9
    }
    private long getExtend(long timeMillis, int openBetween){
        String isOpenBetween = openBetween==1?"1":"0";//上位为周数，下为开关状态
        int week = TimeUtils.getDayofWeek(timeMillis);
        AppLog.LOG_D("generateTotpNum week -> " + week);
        // week indexes hexStr from 1, so getDayofWeek must return 1 to 7. The 3-character entry
        // plus the switch bit form a 4-character binary string.
        String hexExtend = hexStr[week-1] + isOpenBetween;
        AppLog.LOG_D("generateTotpNum hexExtend -> " + hexExtend);
        return Long.parseLong(hexExtend,2);
    }
    /**
     * 获得C值（总体用于异或，最后的表现类似随机因子）
     * @param extend    开关控制区域｜周位,时间开关区域
     * @param counter
     * @param B
     * @param duration  有效时长
     * @return
     */
    private long getC(long extend, long counter, int B, int duration){
        AppLog.LOG_D("generateTotpNum extend -> " + extend);
        // Bit layout before masking: extend from bit 28 up, duration in bits 24 to 27, and counter
        // in the low 24 bits. The fields stay apart only while duration is below 16 and counter is
        // below 2^24. Example: extend 3, duration 2 and counter 5 give 0x32000005.
        long hexStr = extend << 28 | duration << 24 | counter;//逻辑数据最前
        // B is XORed into each of the low four bytes; with B equal to 1 the example becomes
        // 0x32000005 ^ 0x01010101 = 0x33010104.
        long C = hexStr ^ B ^ (B << 8) ^ (B << 16) ^(B << 24);
        return C;
    }
    /**
     * 整理成密码
     * @param totpNum
     * @param B
     * @param d（经过加操作）
     * @param e（经过加操作）
     * @return
     */
    private String assembleTempPwd(String totpNum, int B, int d, long e) {
        StringBuilder tempPwd = new StringBuilder();
        tempPwd.append(totpNum);
        // Long.parseLong in reinforceTempPwd drops any leading zeros of this string, and the later
        // padding restores them.
        tempPwd.append(B);
        tempPwd.append(d);
        tempPwd.append(e);
        AppLog.LOG_D("assembleTempPwd tempPwd -> " + tempPwd.toString());
        return tempPwd.toString();
    }
    /**
     * 对动态密码进行加强
     * @param prefix 前缀
     * @param assembleTempPwd (总大小为10位，高位如果不是0补齐0)
     * @param unlockKey 解锁AES密钥（Base64）
     * @return
     */
    private String reinforceTempPwd(int prefix, String assembleTempPwd, String unlockKey) throws GeneralSecurityException {
        AppLog.LOG_D("reinforceTempPwd assembleTempPwd -> " + assembleTempPwd);
        long tempPwdNumber = Long.parseLong(assembleTempPwd);
        AppLog.LOG_D("reinforceTempPwd tempPwdNumber -> " + tempPwdNumber);

        byte[] xKey = Base64.decode(unlockKey, Base64.NO_WRAP);//Aes密钥
        byte[] xKey_md5 = new byte[8];
        // These are the same four trailing bytes that getKey excludes. They fill the first four
        // slots of an 8-byte buffer whose other bytes stay zero, and bytes2Long turns the buffer
        // into the number added to the password.
        System.arraycopy(xKey,xKey.length-xorKeyLength,xKey_md5,0,4);//最后四位
        long aesKeyLast4 = ByteUtils.bytes2Long(xKey_md5);
        assembleTempPwd = String.valueOf(tempPwdNumber+aesKeyLast4);
        AppLog.LOG_D("reinforceTempPwd value -> " + assembleTempPwd);
        // Example: "0001234567" parses to 1234567, and adding 0 then padding gives "0001234567"
        // again; a sum with 11 digits keeps only its last 10.
        if (assembleTempPwd.length() > 10) {//只保留最后10位
            assembleTempPwd = assembleTempPwd.substring(assembleTempPwd.length() - 10);
        } else if (assembleTempPwd.length() < 10) {
            assembleTempPwd = padOutput(assembleTempPwd, 10);//补0
        }
        AppLog.LOG_D("reinforceTempPwd splitTempPwd  -> " + assembleTempPwd);
        String strPrefix = "";
        // Example: prefix 5 becomes "05" and prefix 42 stays "42".
        if (prefix < 10) {//自定义前缀（两位）
            strPrefix = "0" + prefix;
        } else {
            strPrefix = String.valueOf(prefix);
        }
        String retTempPwd = strPrefix + assembleTempPwd;
        AppLog.LOG_D("reinforceTempPwd retTempPwd -> " + retTempPwd);
        return retTempPwd;
    }
    /**
     * 根据seed和counter生成rfc文档协议的totp密码
     * 长度由PASS_CODE_LENGTH全局控制
     * @param seed Hmac的key
     * @param counter gap:(curTime - starTime /step)作为参数
     * @return 密码
     */
    public String generateTotpNum(byte[] seed, long counter) {
        return TOTPGeneralManager.getInstance().generateResponseCode(seed, counter);
    }

    /**
     * @param num
     * @param length
     * @return
     */
    private String padOutput(String num, int length) {
        String tempNum = num;
        // Left-pads with zeros up to length; input that is already long enough is returned
        // unchanged.
        for(int i=tempNum.length(); i< length; i++){//高位补0
            tempNum = "0" + tempNum;
        }
        return tempNum;
    }
    /**
     * 生成rfc文档协议的totp密码
     * 长度由PASS_CODE_LENGTH全局控制
     * @param seed Hmac的key
     * @param counter gap:(curTime - starTime /step)作为参数
     * @return 密码
     */
    private String generateResponseCode(byte[] seed, long counter) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed, "HmacSHA256"));
            // The counter is HMACed in the byte form given by long2bytes. bytes2int of the digest,
            // taken modulo 10^PASS_CODE_LENGTH (10,000,000), gives the code, padded to 7 digits.
            byte[] value = mac.doFinal(ByteUtils.long2bytes(counter));
            int num = ByteUtils.bytes2int(value) % Double.valueOf(Math.pow(10, PASS_CODE_LENGTH)).intValue();
            String tempPwd = padOutput(Integer.toString(num), PASS_CODE_LENGTH);
            return tempPwd;
        } catch (Exception e) {
            // Any failure, such as a null key from getKey, yields an empty code instead of an
            // exception.
            e.printStackTrace();
        }
        return "";
    }
}
