/*
 * Formats each log as a logcat-style line stamped with the wall-clock time at which flatten runs,
 * using one date formatter per thread.
 */
package cn.quaravio.silk.log.flattener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.quaravio.silk.log.LogLevel;

/**
 * Lines like logcat's: "yyyy-MM-dd HH:mm:ss.SSS I/tag: message".
 */
public class ClassicFlattener implements Flattener {

    /**
     * SimpleDateFormat is not thread-safe, so each thread that flattens gets its own instance,
     * created on first use.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        }
    };

    @Override
    public CharSequence flatten(int logLevel, String tag, String message) {
        return FORMAT.get().format(new Date()) + " " + LogLevel.getShortLevelName(logLevel) + "/"
                + tag + ": " + message;
    }
}
