/*
 * Deprecated alias of DefaultFlattener that adds no members of its own.
 */
package cn.quaravio.silk.log.printer.flattener;

import cn.quaravio.silk.log.flattener.DefaultFlattener;

@Deprecated
public class DefaultLogFlattener extends DefaultFlattener {

}
