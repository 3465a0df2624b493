/*
 * Pairs a command byte with its data, both fixed at construction; the array is held as given, so
 * later changes by the caller show here.
 */
package cn.quaravio.silk.ble.bean;

/**
 * 待发给门锁的一条指令：指令字 cmd 与其数据；蓝牙收发模块忙时在队列中等候。
 */
public class BLEWorkTask {

    private final int cmd;
    private final byte[] datas;

    public BLEWorkTask(int cmd, byte[] datas) {
        this.cmd = cmd;
        this.datas = datas;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getDatas() {
        return datas;
    }
}
