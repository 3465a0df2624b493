package cn.quaravio.silk.enums;

/**
 * Describe:指引Activity  文件操作任务枚举
 */
public enum GuideOpt {
    //跳转权限管理页面
    P_GUIDE_TO_MANAGE,
    //激活成功引导绑定
    P_GUIDE_BOND_LOCK;
}
