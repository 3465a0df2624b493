/*
 * Prints one log with the decorations collected by its Builder: tag, thread name, stack depth and
 * border. println needs XLog.configuration to be set and throws otherwise. It drops logs below the
 * configured level, wraps the rest in a LogItem and runs the interceptors in order, each getting
 * the previous one's result. It then decorates the message and gives the same text, level and tag
 * to every printer in XLog.printers. Each v/d/i/w/e call on the Builder builds a new Logger.
 */
package cn.quaravio.silk.log;

import cn.quaravio.silk.log.interceptor.Interceptor;
import cn.quaravio.silk.log.printer.Printer;

/**
 * Prints one log through the printers {@link XLog} was initialised with, after the configuration's
 * level and interceptors let it through.
 */
public class Logger {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Printed as the top and bottom lines of a bordered log.
     */
    private static final String BORDER = "════════════════════════════════════════════════════════════";

    private final String tag;
    private final boolean withThread;
    private final int stackTraceDepth;
    private final boolean withBorder;

    Logger(Builder builder) {
        tag = builder.tag;
        withThread = builder.withThread;
        stackTraceDepth = builder.stackTraceDepth;
        withBorder = builder.withBorder;
    }

    void println(int level, String msg) {
        LogConfiguration configuration = XLog.configuration;
        if (configuration == null) {
            throw new IllegalStateException("XLog is not initialised: call XLog.init first");
        }
        if (!configuration.isLoggable(level)) {
            return;
        }
        // A tag set on the Builder wins; with none, the configuration's default tag is used.
        LogItem log = new LogItem(level, tag != null ? tag : configuration.tag, msg);
        for (Interceptor interceptor : configuration.interceptors) {
            // An interceptor may return a changed item; null drops the log and skips the remaining
            // interceptors and all printers.
            log = interceptor.intercept(log);
            if (log == null) {
                return;
            }
        }
        // Decoration uses the message as the interceptors left it, and printing uses their level
        // and tag.
        String text = decorate(log.msg);
        for (Printer printer : XLog.printers) {
            printer.println(log.level, log.tag, text);
        }
    }

    private String decorate(String msg) {
        StringBuilder sb = new StringBuilder();
        if (withThread) {
            sb.append("Thread: ").append(Thread.currentThread().getName()).append(LINE_SEPARATOR);
        }
        if (stackTraceDepth > 0) {
            int printed = 0;
            // The trace starts inside this class, so frames whose class lies in XLog's package are
            // skipped, and the first frame printed belongs to the caller outside that package.
            for (StackTraceElement element : new Throwable().getStackTrace()) {
                if (element.getClassName().startsWith(XLog.class.getPackage().getName() + ".")) {
                    continue;
                }
                sb.append("\t─ ").append(element).append(LINE_SEPARATOR);
                // Stops after depth frames, e.g. st(2) prints at most two caller frames; fewer are
                // printed if the stack runs out.
                if (++printed == stackTraceDepth) {
                    break;
                }
            }
        }
        sb.append(msg);
        if (!withBorder) {
            return sb.toString();
        }
        StringBuilder bordered = new StringBuilder(BORDER).append(LINE_SEPARATOR);
        // Every line gets the "║ " prefix, including the thread and stack lines. For example, with
        // "\n" as separator, "a\nb" becomes the border, "║ a", "║ b" and the border again;
        // trailing empty lines are dropped by split.
        for (String line : sb.toString().split(LINE_SEPARATOR)) {
            bordered.append("║ ").append(line).append(LINE_SEPARATOR);
        }
        return bordered.append(BORDER).toString();
    }

    /**
     * Collects a log's tag and decorations, then prints it with v/d/i/w/e.
     */
    public static class Builder {

        private String tag;
        private boolean withThread;
        private int stackTraceDepth;
        private boolean withBorder;

        public Builder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder t() {
            withThread = true;
            return this;
        }

        /**
         * A depth of 0 or less leaves the stack lines out.
         */
        public Builder st(int depth) {
            stackTraceDepth = depth;
            return this;
        }

        public Builder b() {
            withBorder = true;
            return this;
        }

        /**
         * Each call gives a new Logger, so changing the Builder later does not affect Loggers
         * already built.
         */
        public Logger build() {
            return new Logger(this);
        }

        public void v(String msg) {
            build().println(LogLevel.VERBOSE, msg);
        }

        public void d(String msg) {
            build().println(LogLevel.DEBUG, msg);
        }

        public void i(String msg) {
            build().println(LogLevel.INFO, msg);
        }

        public void w(String msg) {
            build().println(LogLevel.WARN, msg);
        }

        public void e(String msg) {
            build().println(LogLevel.ERROR, msg);
        }
    }
}
