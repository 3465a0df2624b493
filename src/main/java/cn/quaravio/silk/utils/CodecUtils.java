/*
 * Passes sn to FileUtils.decode and returns its result unchanged.
 */
package cn.quaravio.silk.utils;

/**
 * 即 FileUtils 的编号写法（证书ID等）
 */
public class CodecUtils {

    public static String decode(String sn) {
        return FileUtils.decode(sn);
    }
}
