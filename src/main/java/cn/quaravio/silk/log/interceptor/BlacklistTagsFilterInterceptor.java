package cn.quaravio.silk.log.interceptor;

import java.util.Arrays;
import java.util.List;

import cn.quaravio.silk.log.LogItem;

/**
 * Drops the logs whose tag is one of the given tags.
 */
public class BlacklistTagsFilterInterceptor implements Interceptor {

    private final List<String> blacklistTags;

    public BlacklistTagsFilterInterceptor(String... blacklistTags) {
        this.blacklistTags = Arrays.asList(blacklistTags);
    }

    @Override
    public LogItem intercept(LogItem log) {
        return blacklistTags.contains(log.tag) ? null : log;
    }
}
