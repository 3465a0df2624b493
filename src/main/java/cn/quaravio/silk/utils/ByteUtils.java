/*
 * Converts between byte arrays, numbers and React Native bridge arrays. It offers both big-endian
 * and little-endian integer conversions. bytes2int builds on hashToInt, and the other methods
 * stand alone.
 */
package cn.quaravio.silk.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

public class ByteUtils {
    public static WritableArray bytesToWritableArray(byte[] bytes) {
        if (bytes == null) return null;
        WritableArray objectArray = Arguments.createArray();
        for (int i = 0; i < bytes.length; i++) {
            // 转换为无符号值
            objectArray.pushInt(bytes[i] & 0xff);
        }
        return objectArray;
    }

    // 从指定偏移处以大端模式读取一个int
    public static int hashToInt(byte[] entry, int which) {
        int offset = which;
        // Fewer than four bytes from the offset make readInt throw EOFException, which is rethrown
        // as IllegalStateException.
        DataInput d = new DataInputStream(new ByteArrayInputStream(entry, offset, entry.length - offset));
        try {
            return d.readInt();
        } catch (IOException e) {
            // Since we're reading from a byte array, I/O exceptions should never happen.
            throw new IllegalStateException(e);
        }
    }

    // 以最后一个字节的低四位为偏移读取int，并与0x7FFFFFFF相与
    public static int bytes2int(byte[] bytes) {
        // Example: a last byte of 0x1A gives offset 10, so bytes 10 to 13 are read big-endian and
        // the sign bit is cleared. An array of at least 19 bytes works for any offset from 0 to
        // 15.
        return (hashToInt(bytes, (int) (bytes[bytes.length - 1] & 0xf)) & 0x7FFFFFFF);
    }

    /**
     * XORs two arrays element by element and returns a new array; it returns null when the lengths
     * differ.
     */
    public static byte[] ByteXOR(byte[] x, byte[] y) {
        byte[] out = new byte[x.length];
        if (x.length != y.length)
            return null;
        byte[] result = new byte[x.length];
        int range = 0;
        int r_index = 0;
        for (byte b : x) {
            result[r_index] = (byte) (b ^ y[range]);
            r_index++;
            range++;
        }
        return result;
    }

    /**
     * Big-endian: i = 1 shifts by 56, so the most significant byte comes first; 0x0102 gives
     * {0,0,0,0,0,0,1,2}.
     */
    public static byte[] long2Bytes(long sum) {
        byte[] bytes = new byte[8];
        for (int i = 1; i < 9; i++) {
            int offset = 64 - i * 8;
            bytes[i - 1] = (byte) ((sum >> offset) & 0xff);
        }
        return bytes;
    }

    /**
     * Inverse of long2Bytes: reads the first eight bytes big-endian, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static long bytes2Long_1(byte[] bytes) {
        long n = 0;
        for (int i = 0; i < 8; i++) {
            n <<= 8;
            n |= bytes[i] & 0xff;
        }
        return n;
    }

    /**
     * Little-endian: {0x01, 0x02} gives 0x0201 = 513.
     */
    public static int bytes2int2(byte[] bytes) {
        int n = 0;
        int i;
        for (i = 0; i < bytes.length; i++) {
            n += (bytes[i] & 0xff) << (i * 8);
        }
        return n;
    }

    /**
     * Reads the first eight bytes little-endian; fewer than eight throw BufferUnderflowException.
     */
    public static long bytes2Long(byte[] bb) {
        ByteBuffer bf;
        bf = ByteBuffer.wrap(bb);
        bf.order(ByteOrder.LITTLE_ENDIAN);
        return bf.getLong();
    }

    public static byte[] long2bytes(long iVal)
            throws GeneralSecurityException {
        // A new ByteBuffer is big-endian, so the output matches long2Bytes.
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putLong(iVal);
        return bb.array();
    }

    public static byte[] jsArray2bytes(ReadableArray seed) {
        if (seed == null) return null;
        byte[] ret = new byte[seed.size()];
        for (int i = 0; i < seed.size(); i++) {
            // byteValue keeps only the low eight bits, so 255 becomes -1 and 256 becomes 0.
            ret[i] = new Integer(seed.getInt(i)).byteValue();
        }
        return ret;

    }
}
