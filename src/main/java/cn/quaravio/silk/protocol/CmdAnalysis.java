/*
 * Decodes two lock replies used by the lock-management home screen, each by delegating directly to
 * CommandBuilder, so both decoders follow its frame format.
 */
package cn.quaravio.silk.protocol;

import cn.quaravio.silk.bean.LockInfo;
import cn.quaravio.silk.bean.TimeXone;
import cn.quaravio.silk.command.CommandBuilder;

/**
 * 管理首页用到的门锁应答解读（格式见 CommandBuilder）
 */
public class CmdAnalysis {

    /**
     * 应答的结果码；0x1C 的结果码即门锁的联网状态（0 已连接，1 连接中，100 连接失败，101 云端失败）
     */
    public static int parseStatus(byte[] data) {
        // No parsing happens here; the value is whatever CommandBuilder.parseCode extracts from
        // the frame.
        return CommandBuilder.parseCode(data);
    }

    /**
     * 门锁报来的时间（0x18）：属于该门锁，时区名称沿用门锁原来的时区
     */
    public static TimeXone parseTimeZone(LockInfo lockInfo, byte[] data) {
        return CommandBuilder.parseTimeXone(lockInfo, data);
    }
}
