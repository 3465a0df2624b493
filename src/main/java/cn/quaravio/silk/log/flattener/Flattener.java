package cn.quaravio.silk.log.flattener;

/**
 * Turns one log into the single line a printer writes.
 */
public interface Flattener {

    CharSequence flatten(int logLevel, String tag, String message);
}
