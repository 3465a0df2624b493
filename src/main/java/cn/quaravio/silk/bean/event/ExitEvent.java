package cn.quaravio.silk.bean.event;

/**
 * EventBus 事件：门锁管理流程结束（如初始化管理员密码成功），订阅者据此收尾。
 */
public class ExitEvent {
}
