package cn.quaravio.silk.log.printer;

import android.util.Log;

/**
 * Prints through {@link Log#println(int, String, String)}, cutting long messages into the pieces
 * logcat takes.
 */
public class AndroidPrinter implements Printer {

    private static final int MAX_CHUNK = 4000;

    @Override
    public void println(int logLevel, String tag, String msg) {
        for (int start = 0; start < msg.length() || start == 0; start += MAX_CHUNK) {
            Log.println(logLevel, tag, msg.substring(start, Math.min(msg.length(), start + MAX_CHUNK)));
        }
    }
}
