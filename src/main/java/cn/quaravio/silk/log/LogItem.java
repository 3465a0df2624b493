package cn.quaravio.silk.log;

/**
 * One log on its way to the printers; interceptors may change or drop it.
 */
public class LogItem {

    public int level;
    public String tag;
    public String msg;

    public LogItem(int level, String tag, String msg) {
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }
}
