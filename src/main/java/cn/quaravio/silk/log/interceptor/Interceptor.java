package cn.quaravio.silk.log.interceptor;

import cn.quaravio.silk.log.LogItem;

/**
 * Sees each log before it is printed.
 */
public interface Interceptor {

    /**
     * @return the log to go on with, or null to drop it
     */
    LogItem intercept(LogItem log);
}
