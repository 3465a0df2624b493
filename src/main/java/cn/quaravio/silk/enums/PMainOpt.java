package cn.quaravio.silk.enums;

/**
 * Describe:主页Activity  文件操作任务枚举
 */
public enum PMainOpt {
    //列表显示
    USER_LIST,
    //添加权限跳转
    ADD_AUTH,
    //热点跳转
    HOTSPOT;
}
