/*
 * Converts between "yyyy-MM-dd HH:mm" strings and epoch milliseconds, in GMT or in the device
 * zone. It also gives the 30-second TOTP counter and the GMT day of week, and formats dates for
 * log file and folder names. A new SimpleDateFormat is built on every call, so no formatter is
 * shared between threads.
 */
package cn.quaravio.silk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers for the temporary passwords and the log files.
 */
public class TimeUtils {

    /**
     * 时间字符串格式（秒可有可无，按分钟计算）
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm";

    /**
     * TOTP时间步长（秒）
     */
    private static final long TOTP_TIME_STEP = 30;

    /**
     * 当前时间的TOTP计数值：自1970起经过的30秒步数
     */
    public static long getValueAtTime() {
        // Each division is an integer division. 59,999 ms gives 59 s and then counter 1, while
        // 60,000 ms gives counter 2.
        return System.currentTimeMillis() / 1000 / TOTP_TIME_STEP;
    }

    /**
     * 按GMT解析时间字符串
     * @param time 如 "2024-03-05 10:30"
     * @return 毫秒
     */
    public static long stringToGMTLong(String time) {
        return parse(time, TimeZone.getTimeZone("GMT"));
    }

    /**
     * 按本地时区解析时间字符串
     * @param time 如 "2000-01-01 00:00"
     * @return 毫秒
     */
    public static long stringToLong(String time) {
        return parse(time, TimeZone.getDefault());
    }

    private static long parse(String time, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US);
        format.setTimeZone(zone);
        try {
            // parse(String) stops after the minutes and ignores any text that follows, so a
            // trailing ":45" is dropped. The format is lenient, so "2024-02-30 00:00" rolls over
            // to March 1.
            return format.parse(time).getTime();
        } catch (ParseException e) {
            // Text that can't be parsed comes out as this unchecked exception, with the
            // ParseException as its cause.
            throw new IllegalArgumentException("Bad time: " + time, e);
        }
    }

    /**
     * 星期几（1=周日 … 7=周六），按GMT计算，与stringToGMTLong得到的时间对应
     */
    public static int getDayofWeek(long timeMillis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(timeMillis);
        // Epoch 0 is Thursday, 1 January 1970 in GMT, so getDayofWeek(0) returns 5.
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * 临时日志目录名：yyyyMMddHHmmss
     */
    public static String formatTime2(long timeMillis) {
        return format("yyyyMMddHHmmss", timeMillis);
    }

    /**
     * 当天App日志文件名（与DateFileNameGenerator一致）：yyyy-MM-dd
     */
    public static String formatTime5(long timeMillis) {
        return format("yyyy-MM-dd", timeMillis);
    }

    /**
     * 当天DOE日志文件名中的日期：yyyyMMdd
     */
    public static String formatTime6(long timeMillis) {
        return format("yyyyMMdd", timeMillis);
    }

    private static String format(String pattern, long timeMillis) {
        // Uses the device's default time zone, unlike getDayofWeek, which is fixed to GMT.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timeMillis));
    }
}
