package cn.quaravio.silk.utils;

/**
 * 华为钱包（门卡放入华为钱包）是否可用。华为的支付与钱包服务在此不可用（见 README "Stand-ins"），
 * 所以总是回答不支持。
 */
public class HuaweiPayUtils {

    public static boolean isSupported() {
        return false;
    }
}
