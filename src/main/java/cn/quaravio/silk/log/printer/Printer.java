package cn.quaravio.silk.log.printer;

/**
 * It works like {@link android.util.Log#println(int, String, String)}.
 */
public interface Printer {
    /**
     * Print log.
     *
     * @param logLevel The priority/type of this log message
     * @param tag      The tag of the log.
     * @param msg      The formatted log message of String.
     */
    void println(int logLevel, String tag, String msg);
}
