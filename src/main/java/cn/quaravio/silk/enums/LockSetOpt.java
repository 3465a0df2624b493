package cn.quaravio.silk.enums;

/**
 * Describe:门锁设置activity  文件操作任务枚举
 */
public enum LockSetOpt {
    //门锁设置界面
    LOCK_SET_LIST,
    //返回首页MainActivity
    BACK_TO_MAIN,
    //门锁时区设置
    LOCK_SET_TIME_ZONE,
    //门锁音量与开关机设置
    LOCK_SET_SOUND_AND_SHOW,
    //门锁门锁配置
    LOCK_SET_LOCK_CONFIG,
    //门锁密码与安全设置
    LOCK_SET_PWD_AND_SAFE,
    //关于我们
    LOCK_SET_ABOUT_US,
    //门锁外形设置
    LOCK_SET_LOCK_STYLE,
    //安全距离设置
    LOCK_AUTH_SAFE_DISTANCE,
    //门锁管理密码设置
    LOCK_SET_MANAGE_PWD,
    //更新记录
    LOCK_SET_VERSION_NOTE,
    //选择设置门锁的时区
    LOCK_SET_CURRENT_TIME_ZONE;
}
