package cn.quaravio.silk.enums;

/**
 * Describe:权限管理activity  文件操作任务枚举
 */

public enum ManageOpt {
    //权限管理界面
    MANAGE_NORMAL,

    //删除租用成功
    MANAGE_DELETE_SUCCESS,
    //删除租用失败
    MANAGE_DELETE_FAIL,
    //钥匙修改名称重复
    MANAGE_NAME_REPETITION,
    //钥匙修改名称有效
    MANAGE_NAME_VALID,
    //钥匙授权至用户管理成功
    MANAGE_AUTH_KEY_TO_USER_SUCCESS,
    /**
     * Failure counterpart of MANAGE_AUTH_KEY_TO_USER_SUCCESS; together they cover both outcomes of
     * authorising a key to a user.
     */
    MANAGE_AUTH_KEY_TO_USER_FAIL,
    //钥匙授权到新建用户
    MANAGE_AUTH_USER_ADD_KEY_SUCCESS,
    //进入权限管理密码设置等待界面
    MANAGE_PWD_WAIT_BULID,
    //进入密码管理界面编辑
    MANAGE_PWD_EDIT,
    //跳转过来的页面是授权页面
    MANAGE_FROM_AUTH,
    //跳转过来的页面是添加用户页面
    MANAGE_FROM_USER,
    //更新授权用户钥匙列表
    MANGE_UPDATE_KEY_LIST;
}
