/*
 * Byte array helpers that accept null: copying and concatenating.
 */
package cn.quaravio.silk.utils;

public class ArrayUtils {

    public static byte[] clone(final byte[] array) {
        if (array == null) {
            return null;
        }
        return array.clone();
    }

    /**
     * Returns a new array with array1 followed by array2; if one is null, a copy of the other, and
     * null if both are.
     */
    public static byte[] addAll(final byte[] array1, final byte... array2) {
        if (array1 == null) {
            return clone(array2);
        }
        if (array2 == null) {
            return clone(array1);
        }
        // For lengths 2 and 3 the result has length 5, with array2 starting at index 2.
        final byte[] joinedArray = new byte[array1.length + array2.length];
        System.arraycopy(array1, 0, joinedArray, 0, array1.length);
        System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);
        return joinedArray;
    }
}
