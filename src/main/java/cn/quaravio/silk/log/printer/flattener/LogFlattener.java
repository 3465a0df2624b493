package cn.quaravio.silk.log.printer.flattener;

import cn.quaravio.silk.log.flattener.Flattener;

/**
 * @deprecated use {@link Flattener} instead.
 */
@Deprecated
public interface LogFlattener extends Flattener {
}
