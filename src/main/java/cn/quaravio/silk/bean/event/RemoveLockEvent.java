package cn.quaravio.silk.bean.event;

/**
 * EventBus 事件：有门锁从本机移除，主界面据此刷新门锁列表。
 */
public class RemoveLockEvent {
}
