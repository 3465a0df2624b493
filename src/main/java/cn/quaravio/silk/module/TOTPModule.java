/*
 * Bridges JavaScript calls to TOTPManager and TOTPGeneralManager, which generate response codes,
 * temporary passwords and open-door transmissions from a lock serial, a key and timing values. The
 * module registers under the JS name "OTPGeneratorModule", not its class name.
 * generateOTPForCounter resolves the manager's return value directly, while the other methods pass
 * the promise on and let the manager settle it. Their local catch rejects only when the manager
 * call throws before returning. The variants taking a T0Lock flag go to TOTPManager, and those
 * taking lockUserId and platformCertificate go to TOTPGeneralManager.
 */
package cn.quaravio.silk.module;

import cn.quaravio.silk.manage.TOTPGeneralManager;
import cn.quaravio.silk.manage.TOTPManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import javax.annotation.Nonnull;

import static cn.quaravio.silk.ble.utils.AppLog.LOG_I;

public class TOTPModule extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = "TOTPModule";
    /**
     * JavaScript must look this module up as NativeModules.OTPGeneratorModule.
     */
    public static final String MODULE_NAME = "OTPGeneratorModule";

    public TOTPModule(@Nonnull ReactApplicationContext context) {
        super(context);
    }

    @Nonnull
    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 更新PWD
     */
    @ReactMethod
    public void upgradeTempPwdData(String base64, Promise promise){
        try {
             // The promise is handed on, so TOTPManager resolves or rejects it; this catch covers
             // only exceptions thrown synchronously by the call.
             TOTPManager.getInstance().upgradeTempPwdData(base64, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("upgradeTempPwdData", "upgradeTempPwdData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 按计数器生成响应码
     */
    @ReactMethod
    public void generateOTPForCounter(Integer counterT, String sn, String key, int randomA, Promise promise){
        try {
            // The manager takes the arguments in a different order than the JS call, sn and key
            // first, then counterT and randomA, and its result is resolved as returned.
            promise.resolve( TOTPManager.getInstance().generateResponseCode(sn, key, counterT, randomA));
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("generateOTPForCounter", "generateOTPForCounter is err [ " + e.toString() + " ]");
        }
    }
    /**
     * 生成临时PWD
     * @param lockSn 锁Sn
     * @param key 密钥
     * @param stepX 有效期
     * @param validDateStr 有效截止日期
     * @param baseTime 基准时间
     * @param T0Lock 是否以create心跳周期生成数据
     */
    @ReactMethod
    public void generateTempPwd(String lockSn, String key, int delay, int stepX, String validDateStr, String baseTime, int randomB, int optB, boolean T0Lock, Promise promise){
        try {
            // The log labels differ from the parameter names: randomB is logged as "duration" and
            // optB as "oneTime", and key and delay are left out.
            LOG_I("generateTempPwd sn -> " + lockSn + ", stepX -> " + stepX + ", validDateStr -> " + validDateStr + ", baseTime -> " + baseTime + ", duration -> " + randomB + ", oneTime -> " + optB + ", T0Lock -> " + T0Lock);
            // All values go through unchanged in declaration order, with the T0Lock flag just
            // before the promise that TOTPManager settles.
            TOTPManager.getInstance().generateTempPwd(lockSn, key, delay, stepX, validDateStr, baseTime, randomB, optB, T0Lock,  promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("generateTempPwd", "generateTempPwd is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 生成临时PWD
     * @param lockSn 锁Sn
     * @param key 密钥
     * @param stepX 有效期
     * @param validDateStr 有效截止日期
     * @param baseTime 基准时间
     * @param lockUserId 锁用户ID
     */
    @ReactMethod
    public void generateTempPwdGeneral(String lockSn, String key, int delay, int stepX, String validDateStr, String baseTime, int randomB, int optB, int lockUserId, String platformCertificate, Promise promise){
        try {
            // Uses the same log labels as generateTempPwd; key, delay and platformCertificate are
            // left out of the log.
            LOG_I("generateTempPwdGeneral sn -> " + lockSn + ", stepX -> " + stepX + ", validDateStr -> " + validDateStr + ", baseTime -> " + baseTime + ", duration -> " + randomB + ", oneTime -> " + optB + ", lockUserId -> " + lockUserId);
            // Identical to generateTempPwd except that lockUserId and platformCertificate replace
            // T0Lock and the call goes to TOTPGeneralManager.
            TOTPGeneralManager.getInstance().generateTempPwd(lockSn, key, delay, stepX, validDateStr, baseTime, randomB, optB, lockUserId, platformCertificate, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("generateTempPwdGeneral", "generateTempPwdGeneral is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 开门指令与其之前的临时动态密码构成的传输
     * @param lockSn 锁Sn
     * @param key 密钥
     * @param optC 操作码
     * @param lockUserId 锁用户ID
     */
    @ReactMethod
    public void openCompletePasswordGeneral(String lockSn, String key, String optC, int randomA, int delay, String dynamicPWD, int lockUserId, String platformCertificate, Promise promise){
        try {
            // Log labels again differ: randomA is logged as "randomB", delay as "duration" and
            // dynamicPWD as "extend".
            LOG_I("openCompletePasswordGeneral lockSn -> " + lockSn + ", optC -> " + optC + ", randomB -> " + randomA + ", duration -> " + delay + ", extend -> " + dynamicPWD + ", lockUserId -> " + lockUserId);
            // optC and dynamicPWD arrive as strings and are parsed with Long.valueOf, so text such
            // as "12a" or a value above Long.MAX_VALUE throws NumberFormatException, which the
            // catch turns into a rejection.
            TOTPGeneralManager.getInstance().openCompletePassword(lockSn, key, Long.valueOf(optC), randomA, delay, Long.valueOf(dynamicPWD), lockUserId, platformCertificate, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("openCompletePasswordGeneral", "openCompletePasswordGeneral is err [ " + e.toString() + " ]");
        }
    }

    /**
     * 开门指令与其之前的临时动态密码构成的传输
     * @param lockSn 锁Sn
     * @param key 密钥
     * @param optC 操作码
     * @param T0Lock 是否以create心跳周期生成数据
     */
    @ReactMethod
    public void openCompletePassword(String lockSn, String key, String optC, int randomA, int delay, String dynamicPWD, boolean T0Lock, Promise promise){
        try {
            LOG_I("openCompletePassword lockSn -> " + lockSn + ", optC -> " + optC + ", randomB -> " + randomA + ", duration -> " + delay + ", extend -> " + dynamicPWD + ", T0Lock -> " + T0Lock);
            // Parses optC and dynamicPWD the same way as the general variant, but passes the
            // T0Lock flag to TOTPManager instead of a user id and certificate.
            TOTPManager.getInstance().openCompletePassword(lockSn, key, Long.valueOf(optC), randomA, delay, Long.valueOf(dynamicPWD), T0Lock, promise);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("openCompletePassword", "openCompletePassword is err [ " + e.toString() + " ]");
        }
    }
}
