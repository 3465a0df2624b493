package cn.quaravio.silk.log;

import android.util.Log;

/**
 * Log levels, the same numbers as {@link Log}; ALL lets every log through, NONE none.
 */
public class LogLevel {

    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;

    public static final int ALL = Integer.MIN_VALUE;
    public static final int NONE = Integer.MAX_VALUE;

    /**
     * @return the level's name, e.g. "INFO"; an unknown level gives "LEVEL-" and its number
     */
    public static String getLevelName(int logLevel) {
        switch (logLevel) {
            case VERBOSE:
                return "VERBOSE";
            case DEBUG:
                return "DEBUG";
            case INFO:
                return "INFO";
            case WARN:
                return "WARN";
            case ERROR:
                return "ERROR";
            default:
                return "LEVEL-" + logLevel;
        }
    }

    /**
     * @return the level's first letter, e.g. "I" for INFO
     */
    public static String getShortLevelName(int logLevel) {
        String name = getLevelName(logLevel);
        return logLevel >= VERBOSE && logLevel <= ERROR ? name.substring(0, 1) : name;
    }
}
