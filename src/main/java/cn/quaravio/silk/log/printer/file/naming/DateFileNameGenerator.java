/*
 * Names log files after the calendar day of the log's timestamp in the device's default time zone,
 * so FilePrinter, which asks for a name on every println, moves to a new file when the day
 * changes.
 */
package cn.quaravio.silk.log.printer.file.naming;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One file a day, named after the log's date: "yyyy-MM-dd".
 */
public class DateFileNameGenerator implements FileNameGenerator {

    /**
     * A per-thread formatter, because SimpleDateFormat is not thread-safe.
     */
    private static final ThreadLocal<SimpleDateFormat> FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        }
    };

    @Override
    public String generateFileName(int logLevel, long timestamp) {
        // Formats the timestamp it is given, not the current time.
        return FORMAT.get().format(new Date(timestamp));
    }

    @Override
    public boolean isFileNameChangeable() {
        return true;
    }
}
