/*
 * Printer implementation whose println discards every log call.
 */
package cn.quaravio.silk.log.printer;

/**
 * 远程服务日志打印器
 */

public class RemotePrinter implements Printer {


    @Override
    public void println(int logLevel, String tag, String msg) {
        //TODO 远程打印暂时略过
    }
}
