/*
 * Formats and parses the date picker's text with fixed patterns in the device's default time zone.
 * It also writes counts of seconds as clock-style durations.
 */
package cn.quaravio.silk.view.datepicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期选择框的时间文字
 */
public class DateFormatUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * @param showTime 是否带时分（"2024-05-01 08:30"），否则只有日期
     */
    public static String format(long millis, boolean showTime) {
        return new SimpleDateFormat(showTime ? DATE_TIME_PATTERN : DATE_PATTERN, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 解析 format 写出的文字（带或不带时分），解析不了时为 -1
     */
    public static long parse(String text, boolean showTime) {
        try {
            // Text that does not match the pattern yields -1 instead of an exception.
            return new SimpleDateFormat(showTime ? DATE_TIME_PATTERN : DATE_PATTERN, Locale.CHINA).parse(text).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /**
     * 剩余秒数写成 "mm:ss"（fields 为 2）或 "hh:mm:ss"（fields 为 3）
     */
    public static String formatDuration(long seconds, int fields) {
        long h = seconds / 3600;
        // With three fields the minutes are those left after whole hours; with two they are the
        // full total, so 3725 seconds gives 01:02:05 or 62:05.
        long m = fields >= 3 ? (seconds % 3600) / 60 : seconds / 60;
        long s = seconds % 60;
        if (fields >= 3) {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }
}
