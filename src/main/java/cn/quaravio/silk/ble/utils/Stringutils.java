package cn.quaravio.silk.ble.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * String helpers of the BLE code: hex (upper case) to bytes and back, MD5, uid and model names.
 */
public class Stringutils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * @return the bytes as upper-case hex, two characters a byte
     */
    public static String byte2Hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * @return the bytes of a hex string (either case); an odd last digit is left out
     */
    public static byte[] hex2Byte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * The same as {@link #hex2Byte(String)}.
     */
    public static byte[] hexToBytes(String hex) {
        return hex2Byte(hex);
    }

    /**
     * @return a new array with the bytes in reverse order
     */
    public static byte[] bytesReverseOrder(byte[] bytes) {
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    /**
     * @return the MD5 digest of the string's UTF-8 bytes
     */
    public static byte[] getMD5(String content) {
        try {
            return MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the uid as plain upper-case hex: separators such as ':', '-' and spaces dropped
     */
    public static String getNormalUidString(String uid) {
        return uid.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.US);
    }

    /**
     * @return the text of a file in the app's files folder, or "" when it cannot be read
     */
    public static String readMainFile(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return the words of the text with repeated ones (ignoring case) left out, e.g.
     * "Xiaomi Xiaomi 13" gives "Xiaomi 13"
     */
    public static String removeSamestring(String text) {
        Set<String> seen = new LinkedHashSet<>();
        StringBuilder sb = new StringBuilder();
        for (String word : text.trim().split("\\s+")) {
            if (seen.add(word.toLowerCase(Locale.US))) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(word);
            }
        }
        return sb.toString();
    }

    /**
     * @return the text without leading and trailing white space; null stays null
     */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }
}
