/*
 * Static helpers for text and byte files, hex and serial formatting, GBK length limits, hashing of
 * codes sent to the server, and copying or opening links. Many public methods are one-line aliases
 * that forward to a single implementation, so changing the target method changes every alias with
 * it. readFile and writeFile work on the same private file names with UTF-8 on both sides, so text
 * written by one reads back unchanged through the other. copyLockSn and the copying branch of
 * handleLink both end in the private copyText.
 */
package cn.quaravio.silk.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.quaravio.silk.ble.utils.Stringutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 文件与文字处理工具
 */
public class FileUtils {

    /**
     * 删除应用私有目录中的文件
     */
    public static boolean deleteFile(Context context, String fileName) {
        // fileName is a bare name inside the app's private files directory; the result is false
        // when no such file was deleted.
        return context.deleteFile(fileName);
    }

    /**
     * 超过 maxLength 个字的名称截短并加 "..."
     */
    public static String abbreviate(String name, int maxLength) {
        // Null passes through and a name of exactly maxLength characters is kept whole. Example:
        // abbreviate("Front door", 5) gives "Front...", so a result can be up to maxLength + 3
        // characters long.
        if (name == null || name.length() <= maxLength) {
            return name;
        }
        return name.substring(0, maxLength) + "...";
    }

    public static String shorten(String name, int maxLength) {
        return abbreviate(name, maxLength);
    }

    /**
     * 没有显示名称时，呼叫方（门锁编号）作为名称显示
     */
    public static String formatCaller(String caller) {
        // Null becomes an empty string; any other value, even a blank one, is returned unchanged.
        return caller == null ? "" : caller;
    }

    /**
     * 读取应用私有目录下的文本文件，文件不存在或读不出时为空字符串
     */
    public static String readFile(Context context, String fileName) {
        // openFileInput throws FileNotFoundException, an IOException, for a missing file, which
        // the catch turns into an empty string just as it does for read errors.
        try (FileInputStream in = context.openFileInput(fileName)) {
            // The buffer is sized from available(), the byte count the stream reports; the loop
            // fills it and stops early if the stream ends.
            byte[] buffer = new byte[in.available()];
            int read = 0;
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            // Only the bytes actually read are decoded, so a short read leaves no trailing zero
            // bytes in the text.
            return new String(buffer, 0, read, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public static String readFileContent(Context context, String fileName) {
        return readFile(context, fileName);
    }

    /**
     * 写入（覆盖）应用私有目录下的文本文件
     */
    public static void writeFile(Context context, String fileName, String content) {
        // MODE_PRIVATE replaces any earlier content; failures are logged, not thrown, so callers
        // get no sign that the write did not happen.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LogUtils.error("FileUtils", "写文件失败：" + fileName + " " + e);
        }
    }

    public static void writeFileContent(Context context, String fileName, String content) {
        writeFile(context, fileName, content);
    }

    /**
     * 读出整个文件
     */
    public static byte[] readBytes(String path) throws IOException {
        File file = new File(path);
        // The size is taken before opening; a missing file has length 0 here and FileInputStream
        // then throws FileNotFoundException.
        byte[] buffer = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than asked, so it repeats until the buffer is full; if
            // the stream ends first, the rest of the buffer keeps its zero bytes.
            while (read < buffer.length) {
                int n = in.read(buffer, read, buffer.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        }
        return buffer;
    }

    /* * * * * * * * * * * * * * * * 十六进制 * * * * * * * * * * * * * * * */

    public static String bytesToHex(byte[] bytes) {
        // Delegates to Stringutils.byte2Hex; bytesToString below returns this same hex text, not a
        // decoded string.
        return Stringutils.byte2Hex(bytes);
    }

    public static String bytesToString(byte[] bytes) {
        return bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return Stringutils.hex2Byte(hex);
    }

    /* * * * * * * * * * * * * * * * 编号与名称 * * * * * * * * * * * * * * * */

    /**
     * 门锁编号、证书ID等编号的统一写法：十六进制大写，去掉分隔符
     */
    public static String formatSn(String sn) {
        // Null comes back as null without calling Stringutils; every other value goes through
        // getNormalUidString.
        return sn == null ? null : Stringutils.getNormalUidString(sn);
    }

    /**
     * formatLockSn, convertSn, formatKeyId, encodeSn, decode and decrypt all return exactly what
     * formatSn returns.
     */
    public static String formatLockSn(String sn) {
        return formatSn(sn);
    }

    public static String convertSn(String sn) {
        return formatSn(sn);
    }

    public static String formatKeyId(String sn) {
        return formatSn(sn);
    }

    public static String encodeSn(String sn) {
        return formatSn(sn);
    }

    public static String decode(String sn) {
        return formatSn(sn);
    }

    public static String decrypt(String sn) {
        return formatSn(sn);
    }

    /**
     * 手机名称：品牌与型号中重复的词只留一个
     */
    public static String formatName(String name) {
        // Delegates to Stringutils.removeSamestring.
        return Stringutils.removeSamestring(name);
    }

    /**
     * 截到 GBK 编码不超过 maxBytes 字节（不截断半个字）
     */
    public static String limitGbkBytes(String text, int maxBytes) {
        // The GBK charset is looked up on every call; Charset.forName throws if the platform lacks
        // it.
        Charset gbk = Charset.forName("GBK");
        StringBuilder sb = new StringBuilder();
        int bytes = 0;
        // Steps by whole code points, so a surrogate pair is measured and then kept or dropped as
        // one unit.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            String ch = new String(Character.toChars(cp));
            // Each character is encoded on its own to get its GBK size: ASCII takes 1 byte, a
            // Chinese character 2.
            int len = ch.getBytes(gbk).length;
            // Stops at the first character that would overflow rather than skipping it. Example:
            // "门锁A" with maxBytes 4 keeps "门锁" at 4 bytes, then 'A' would make 5, so the result is
            // "门锁"; with maxBytes 3 it is "门".
            if (bytes + len > maxBytes) {
                break;
            }
            sb.append(ch);
            bytes += len;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /* * * * * * * * * * * * * * * * 口令 * * * * * * * * * * * * * * * */

    /**
     * 提交给服务器的口令（密码、短信验证码）：UTF-8 的 MD5，小写十六进制
     */
    public static String encode(String text) {
        // Stringutils.getMD5 gives the digest and byte2Hex turns it into hex; Locale.ROOT keeps
        // the lowercasing independent of the device language.
        return Stringutils.byte2Hex(Stringutils.getMD5(text)).toLowerCase(Locale.ROOT);
    }

    /**
     * encodePassword and encodeCode return the same hash as encode, so equal texts hash alike
     * whichever is used.
     */
    public static String encodePassword(String password) {
        return encode(password);
    }

    public static String encodeCode(String code) {
        return encode(code);
    }

    /* * * * * * * * * * * * * * * * 复制与链接 * * * * * * * * * * * * * * * */

    /**
     * 复制门锁编号到剪贴板
     *
     * @param type 复制内容的种类（门锁编号为 2），写入剪贴板的标签
     */
    public static void copyLockSn(Context context, String lockSn, int type) {
        // The clip label is "sn" followed by type, e.g. "sn2" for type 2; the copied text is
        // lockSn unchanged.
        copyText(context, "sn" + type, lockSn);
    }

    /**
     * 关于页面的链接：type 0 用浏览器打开，其余（公众号名称）复制到剪贴板
     */
    public static void handleLink(Context context, String link, int type) {
        if (type == 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity, such as the
            // application, start the viewer.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // startActivity throws ActivityNotFoundException when no app handles the link; nothing
            // here catches it.
            context.startActivity(intent);
        } else {
            copyText(context, "link", link);
        }
    }

    private static void copyText(Context context, String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast is shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
            ToastUtils.show(context.getString(cn.quaravio.silk.R.string.copy_success));
        }
    }
}
