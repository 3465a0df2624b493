/*
 * Reads a lock's model name and firmware number out of a LockInfo, maps a KeyInfo's type code to
 * the LockUserOpt list used when asking the lock for that user's keys, and builds the blank
 * KeyInfo for a key kind picked on the authorization page. The codes written by createKeyInfo are
 * read back by fromKeyInfo: "1" gives the phone list, "3", "6" and "7" give the card list, "4"
 * gives the fingerprint list, and "5" falls through to USER_DETAIL. All methods are static and
 * keep no state.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.bean.KeyInfo;
import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.enums.AuthOpt;
import cn.quaravio.silk.enums.LockUserOpt;

/**
 * 门锁信息的解读：型号名称、固件版本号，以及授权时新建的钥匙
 */
public class LockInfoUtils {

    /**
     * 门锁型号名称（门锁报告的型号描述），没有时为空字符串
     */
    public static String getLockTypeName(LockInfo lockInfo) {
        return lockInfo.getDescript() == null ? "" : lockInfo.getDescript();
    }

    /**
     * 固件版本号：当前版本字符串最后一段数字（"V1.0.25" 为 25），没有数字时为 0
     */
    public static int getLockVersion(LockInfo lockInfo) {
        String version = lockInfo.getCurrentVersion();
        if (version == null) {
            return 0;
        }
        // Scans from the end of the string. It first skips trailing non-digits, then walks back
        // over the run of digits. For "2.3.10-beta", end stops just after "10" and start stops
        // just before it, so the result is 10.
        int end = version.length();
        while (end > 0 && !Character.isDigit(version.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && Character.isDigit(version.charAt(start - 1))) {
            start--;
        }
        // When the string has no digit at all, as with "beta" or "", start ends up equal to end.
        if (start == end) {
            return 0;
        }
        try {
            return Integer.parseInt(version.substring(start, end));
        } catch (NumberFormatException e) {
            // A digit run too long for an int, such as "99999999999", makes parseInt throw, so it
            // also yields 0.
            return 0;
        }
    }

    public static int getLevel(LockInfo lockInfo) {
        return getLockVersion(lockInfo);
    }

    public static int getFirmwareVersion(LockInfo lockInfo) {
        return getLockVersion(lockInfo);
    }

    /**
     * 钥匙所属的钥匙列表（向门锁要该用户这一类钥匙时用）：手机（"1"、"2"）、卡（"3"、"6"、"7"）、指纹（"4"），
     * 其他（密码、没有钥匙）为整个用户
     */
    public static LockUserOpt fromKeyInfo(KeyInfo keyInfo) {
        // A null keyInfo or a null type matches none of the equals checks and ends at USER_DETAIL.
        String type = keyInfo == null ? null : keyInfo.getKeyType();
        if ("1".equals(type) || "2".equals(type)) {
            return LockUserOpt.USER_PHONE_KEY_LIST;
        } else if ("3".equals(type) || "6".equals(type) || "7".equals(type)) {
            return LockUserOpt.USER_CARD_KEY_LIST;
        } else if ("4".equals(type)) {
            return LockUserOpt.USER_FINGER_KEY_LIST;
        }
        return LockUserOpt.USER_DETAIL;
    }

    public static LockUserOpt convertKeyInfo(KeyInfo keyInfo) {
        return fromKeyInfo(keyInfo);
    }

    /**
     * 授权页面选中的钥匙种类对应的新钥匙：钥匙类型与默认名称的前缀
     * （"1" 手机，"3" 卡扣钥匙，"4" 指纹，"5" 密码，"6" 华为钱包门钥匙，"7" 标准 IC 卡）
     */
    public static KeyInfo createKeyInfo(AuthOpt opt) {
        KeyInfo keyInfo = new KeyInfo();
        // A null opt throws NullPointerException at the switch. Any AuthOpt value not listed here
        // takes the default branch and gets type "6".
        switch (opt) {
            case SELECT_AUTH_FINGER:
                keyInfo.setKeyType("4");
                keyInfo.setDisplayName("指纹");
                break;
            case SELECT_AUTH_PWD:
                keyInfo.setKeyType("5");
                keyInfo.setDisplayName("密码");
                break;
            case SELECT_AUTH_PHONE:
            case SELECT_AUTH_SELF_PHONE:
                keyInfo.setKeyType("1");
                keyInfo.setDisplayName("手机");
                break;
            case SELECT_AUTH_CARD:
                keyInfo.setKeyType("3");
                keyInfo.setDisplayName("卡扣钥匙");
                break;
            case SELECT_IC_CARD:
                keyInfo.setKeyType("7");
                keyInfo.setDisplayName("标准 IC 卡");
                break;
            case SELECT_HUAWEI_PAY:
            case HUAWEI_PAY_TIPS:
            default:
                keyInfo.setKeyType("6");
                keyInfo.setDisplayName("华为钱包门钥匙");
                break;
        }
        return keyInfo;
    }
}
