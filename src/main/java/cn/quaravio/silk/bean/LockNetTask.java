package cn.quaravio.silk.bean;

import cn.quaravio.silk.base.BaseAuth;

/**
 * 网络蓝牙同步任务
 */
public class LockNetTask extends BaseAuth {

}
