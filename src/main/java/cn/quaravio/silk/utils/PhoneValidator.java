/*
 * Checks a string against the 11-digit mobile pattern. Null fails, "13800000000" passes and
 * "12800000000" fails.
 */
package cn.quaravio.silk.utils;

import java.util.regex.Pattern;

/**
 * 手机号码格式检查
 */
public class PhoneValidator {

    /**
     * 中国大陆手机号：1 开头的 11 位数字，第二位 3–9
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
