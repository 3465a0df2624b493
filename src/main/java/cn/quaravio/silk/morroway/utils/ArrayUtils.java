package cn.quaravio.silk.morroway.utils;

import cn.quaravio.silk.ble.utils.SilkUtil;
import cn.quaravio.silk.ble.utils.Stringutils;
import cn.quaravio.silk.utils.ByteUtils;

/**
 * The byte helpers of the morroway code under the names it calls them by: the React Native array
 * conversions (bytesToWritableArray, jsArray2bytes) come from ByteUtils, the frame's number
 * conversions from SilkUtil (little-endian, low byte first) and hex from Stringutils.
 */
public class ArrayUtils extends ByteUtils {

    public static int Byte2Int(byte b) {
        return SilkUtil.Byte2Int(b);
    }

    public static int Byte2Int(byte[] bytes) {
        return SilkUtil.Byte2Int(bytes);
    }

    public static byte Int2Byte(int value) {
        return SilkUtil.Int2Byte(value);
    }

    public static byte[] Int2Bytes(int value, int len) {
        return SilkUtil.Int2Bytes(value, len);
    }

    /** The int as 4 bytes, low byte first. */
    public static byte[] toLH(int value) {
        return SilkUtil.Int2Bytes(value, 4);
    }

    public static String bytesToHex(byte[] bytes) {
        return Stringutils.byte2Hex(bytes);
    }

    public static String byte2Hex(byte[] bytes) {
        return Stringutils.byte2Hex(bytes);
    }
}
