/*
 * Formats and parses times for lock records and temporary passwords, checks the 90-second
 * remote-task timeout and converts between timestamps and calendar fields. Each call builds its
 * own SimpleDateFormat, which is not thread-safe, so no formatter is shared between threads.
 * formatTime uses the device locale; the other formatters use Locale.CHINA.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.bean.TimeLimit;
import cn.quaravio.silk.bean.TimeXone;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 时间工具
 */
public class DateUtils2 {

    /** 远程开锁任务的有效时长：门锁呼叫后无人处理即超时 */
    public static final long REMOTE_TASK_TIMEOUT_MS = 90 * 1000L;

    /**
     * 毫秒时间格式化为 "yyyy-MM-dd HH:mm:ss"
     */
    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * 该时间产生的远程开锁任务是否已超时
     */
    public static boolean isTimedOut(long millis) {
        // The comparison is strict: a task exactly 90000 ms old is still valid, and one 90001 ms
        // old has timed out.
        return System.currentTimeMillis() - millis > REMOTE_TASK_TIMEOUT_MS;
    }

    /**
     * 临时密码的有效时限选项（序号即写入密码的时限编号 0–9）
     */
    private static final String[] TIME_LIMITS = {"1小时", "2小时", "4小时", "8小时", "12小时", "1天", "2天",
            "3天", "5天", "7天"};

    private static String format(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }

    /**
     * 例如 "2024-05-01 08:30"
     */
    public static String formatDate(long millis) {
        return format(millis, "yyyy-MM-dd HH:mm");
    }

    public static String formatDateTime(long millis) {
        return formatDate(millis);
    }

    /**
     * 解析 "2000-1-1 0:00" 这样的日期时间（月、日、时可为一位），解析不了时为 0
     */
    public static long parseMillis(String dateTime) {
        try {
            // For parsing, SimpleDateFormat ignores the letter counts of the pattern, which is why
            // one-digit months and hours are accepted. Only ParseException is caught.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(dateTime).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static long toMillis(String dateTime) {
        return parseMillis(dateTime);
    }

    /**
     * 该日期是星期几：1 星期日 … 7 星期六
     */
    public static int getDayOfWeek(String dateTime) {
        // Unparseable text falls back to millisecond 0, so it yields the weekday of that instant
        // in the device zone rather than an error.
        return getDayOfWeek(parseMillis(dateTime));
    }

    public static int getDayOfWeek(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static boolean isExpired(long timestamp) {
        return isTimedOut(timestamp);
    }

    public static List<TimeLimit> getTimeLimits() {
        List<TimeLimit> limits = new ArrayList<>();
        // Array order gives the list index, which is the limit number: index 5 is one day.
        for (String label : TIME_LIMITS) {
            limits.add(new TimeLimit(label));
        }
        return limits;
    }

    /**
     * 开锁记录的时间："tt" 时分（08:30），"tc" 日期（2024-05-01）
     *
     * @param inSeconds 时间戳是否以秒为单位
     */
    public static HashMap<String, String> formatTimestamp(long timestamp, boolean inSeconds) {
        // With inSeconds, 90 becomes 90000 ms. Both strings come from the same instant in the
        // device time zone.
        long millis = inSeconds ? timestamp * 1000L : timestamp;
        HashMap<String, String> map = new HashMap<>();
        map.put("tt", format(millis, "HH:mm"));
        map.put("tc", format(millis, "yyyy-MM-dd"));
        return map;
    }

    /**
     * 日期时间（月、日从 1 起）的时间戳
     */
    public static long toTimeStamp(int year, int month, int day, int hour, int minute, int seconds) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the milliseconds and every other field first, so equal arguments give
        // equal timestamps.
        calendar.clear();
        // Converts the 1-based month: 5 becomes Calendar month 4.
        calendar.set(year, month - 1, day, hour, minute, seconds);
        return calendar.getTimeInMillis();
    }

    /**
     * 按时间戳填入年、月（从 0 起，与日期选择框一致）、日、时、分、秒
     */
    public static TimeXone applyTimeStamp(long timestamp, TimeXone timeXone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        timeXone.setYear(calendar.get(Calendar.YEAR));
        // This month stays 0-based, so passing these fields back to toTimeStamp needs month + 1.
        // The given object is filled and returned.
        timeXone.setMonth(calendar.get(Calendar.MONTH));
        timeXone.setDay(calendar.get(Calendar.DAY_OF_MONTH));
        timeXone.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        timeXone.setMinute(calendar.get(Calendar.MINUTE));
        timeXone.setSeconds(calendar.get(Calendar.SECOND));
        return timeXone;
    }
}
