/*
 * Formats each log call through a Flattener and writes the result as one line to standard output.
 * The no-argument constructor takes its flattener from DefaultsFactory, and the other constructor
 * uses the one it is given.
 */
package cn.quaravio.silk.log.printer;

import cn.quaravio.silk.log.flattener.Flattener;
import cn.quaravio.silk.log.internal.DefaultsFactory;

/**
 * This class will print log to console system using {@link System#out#println(String)}.
 */
public class ConsolePrinter implements Printer {

    private Flattener flattener;

    public ConsolePrinter() {
        flattener = DefaultsFactory.createFlattener();
    }

    public ConsolePrinter(Flattener flattener) {
        this.flattener = flattener;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        String formattedMsg = flattener.flatten(logLevel, tag, msg).toString();
        System.out.println(formattedMsg);
    }
}
