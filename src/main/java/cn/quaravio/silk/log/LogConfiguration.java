package cn.quaravio.silk.log;

import java.util.ArrayList;
import java.util.List;

import cn.quaravio.silk.log.interceptor.Interceptor;

/**
 * The settings of {@link XLog}: the lowest level printed, the default tag and the interceptors.
 */
public class LogConfiguration {

    public static final String DEFAULT_TAG = "X-LOG";

    final int logLevel;
    final String tag;
    final List<Interceptor> interceptors;

    LogConfiguration(Builder builder) {
        logLevel = builder.logLevel;
        tag = builder.tag;
        interceptors = builder.interceptors;
    }

    /**
     * @return whether a log of this level is printed
     */
    boolean isLoggable(int level) {
        return level >= logLevel;
    }

    public static class Builder {

        private int logLevel = LogLevel.ALL;
        private String tag = DEFAULT_TAG;
        private final List<Interceptor> interceptors = new ArrayList<>();

        /**
         * @param logLevel logs below this level are not printed
         */
        public Builder logLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(this);
        }
    }
}
