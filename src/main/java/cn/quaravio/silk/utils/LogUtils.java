/*
 * Every method ends in one of AppLog's LOG_D, LOG_I, LOG_W or LOG_E calls, with or without a tag.
 * Only debug, info, warn, warnNoTag and error call AppLog themselves. The short names d, log, i,
 * infoNoTag and e call those methods, so each level's behaviour is changed in one place.
 */
package cn.quaravio.silk.utils;

import cn.quaravio.silk.ble.utils.AppLog;

/**
 * 旧页面的日志入口：写入 ble/utils/AppLog（XLog），同一级别的各个名字共用一个实现
 */
public class LogUtils {

    public static void debug(String tag, String msg) {
        AppLog.LOG_D(tag, msg);
    }

    public static void debug(String msg) {
        AppLog.LOG_D(msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void info(String tag, String msg) {
        AppLog.LOG_I(tag, msg);
    }

    public static void info(String msg) {
        AppLog.LOG_I(msg);
    }

    public static void infoNoTag(String msg) {
        info(msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void warn(String tag, String msg) {
        AppLog.LOG_W(tag, msg);
    }

    public static void warnNoTag(String msg) {
        AppLog.LOG_W(msg);
    }

    public static void error(String tag, String msg) {
        AppLog.LOG_E(tag, msg);
    }

    public static void error(String msg) {
        AppLog.LOG_E(msg);
    }

    public static void e(String msg) {
        error(msg);
    }
}
