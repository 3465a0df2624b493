/*
 * Pairs a command byte with its payload, both fixed at construction; the array is held as given,
 * so later changes by the caller show here.
 */
package cn.quaravio.silk.bean;

/**
 * 待发给门锁的一条管理指令：指令字 cmd 与其数据，在前一条指令处理完之前排队等候。
 */
public class UserCommand {

    private final int cmd;
    private final byte[] data;

    public UserCommand(int cmd, byte[] data) {
        this.cmd = cmd;
        this.data = data;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getData() {
        return data;
    }
}
