package cn.quaravio.silk.ble.utils;

/**
 * Byte and int conversions of the BLE frames; multi-byte values are little-endian, low byte first,
 * as CommBLE writes a frame's length.
 */
public class SilkUtil {

    /**
     * @return the byte as an unsigned value, 0 to 255
     */
    public static int Byte2Int(byte b) {
        return b & 0xff;
    }

    /**
     * @return the bytes as an unsigned little-endian value, e.g. {0x2C, 0x01} gives 300
     */
    public static int Byte2Int(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }

    /**
     * @return the low 8 bits of the value
     */
    public static byte Int2Byte(int value) {
        return (byte) value;
    }

    /**
     * @return the low len bytes of the value, little-endian
     */
    public static byte[] Int2Bytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len && i < 4; i++) {
            bytes[i] = (byte) (value >> (i * 8));
        }
        return bytes;
    }
}
