/*
 * Formats each log as pipe-separated fields, led by System.currentTimeMillis() read when flatten
 * runs, e.g. "12345|D|net|ok".
 */
package cn.quaravio.silk.log.flattener;

import cn.quaravio.silk.log.LogLevel;

/**
 * "time in milliseconds|level letter|tag|message".
 */
public class DefaultFlattener implements Flattener {

    @Override
    public CharSequence flatten(int logLevel, String tag, String message) {
        return System.currentTimeMillis() + "|" + LogLevel.getShortLevelName(logLevel) + "|" + tag
                + "|" + message;
    }
}
