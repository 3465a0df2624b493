package cn.quaravio.silk.log.printer;

/**
 * @deprecated use {@link ConsolePrinter} instead.
 */
@Deprecated
public class SystemPrinter extends ConsolePrinter {

}
