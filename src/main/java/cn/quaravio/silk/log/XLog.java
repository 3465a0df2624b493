package cn.quaravio.silk.log;

import java.util.ArrayList;
import java.util.List;

import cn.quaravio.silk.log.printer.Printer;

/**
 * The entry of the log library: {@link #init} once, then log through the static methods, or
 * through a {@link Logger.Builder} (tag, thread info, stack trace, border) from {@link #tag},
 * {@link #t}, {@link #st} or {@link #b}.
 */
public class XLog {

    static LogConfiguration configuration;
    static Printer[] printers;

    /**
     * @param printers where every log goes; null entries are left out
     */
    public static void init(LogConfiguration configuration, Printer... printers) {
        List<Printer> list = new ArrayList<>();
        for (Printer printer : printers) {
            if (printer != null) {
                list.add(printer);
            }
        }
        XLog.configuration = configuration;
        XLog.printers = list.toArray(new Printer[0]);
    }

    public static Logger.Builder tag(String tag) {
        return new Logger.Builder().tag(tag);
    }

    /**
     * With the name of the calling thread.
     */
    public static Logger.Builder t() {
        return new Logger.Builder().t();
    }

    /**
     * With the caller's stack trace, at most depth frames.
     */
    public static Logger.Builder st(int depth) {
        return new Logger.Builder().st(depth);
    }

    /**
     * Inside a border.
     */
    public static Logger.Builder b() {
        return new Logger.Builder().b();
    }

    public static void v(String msg) {
        new Logger.Builder().v(msg);
    }

    public static void d(String msg) {
        new Logger.Builder().d(msg);
    }

    public static void i(String msg) {
        new Logger.Builder().i(msg);
    }

    public static void w(String msg) {
        new Logger.Builder().w(msg);
    }

    public static void e(String msg) {
        new Logger.Builder().e(msg);
    }
}
