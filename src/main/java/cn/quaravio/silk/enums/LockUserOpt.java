package cn.quaravio.silk.enums;

/**
 * Constants keep their spelling, such as USER_SER_PWD and USER_BULID_TO_ADD_KEY; renaming one
 * breaks any valueOf lookup or stored name that uses it.
 */
public enum  LockUserOpt {
    //用户列表显示
    SHOW_USER_LIST,
    //添加用户
    ADD_USER_BLANK,
    //用户详情界面
    USER_DETAIL,
    //用户设置详情界面
    USER_SET_DETAIL,
    //用户设置密码界面
    USER_SER_PWD,
    //指纹钥匙列表页面
    USER_FINGER_KEY_LIST,
    //手机钥匙列表页面
    USER_PHONE_KEY_LIST,
    //卡钥匙列表页面
    USER_CARD_KEY_LIST,
    //查询手机钥匙详情界面
    USER_KEY_PHONE_DETAIL,
    // 查询卡钥匙详情界面
    USER_KEY_CARD_DETAIL,
    // 查询指纹钥匙详情界面
    USER_KEY_FINGER_DETAIL,
    //新建用户界面
    USER_BUILD,
    //用户名编辑界面
    USER_NAME_EDIT,
    // 钥匙设置界面
    KEY_BUILD,
    // 钥匙名称编辑界面
    KEY_NAME_EDIT,
    // 钥匙详情切换用户界面
    KEY_SWITCH_USER,
    // 新建用户后添加钥匙界面
    USER_BULID_TO_ADD_KEY,
    // 用户密码设置后查询密码界面
    USER_PWD_BUILD_RESULT,
    // 用户密码修改界面
    USER_MODIFY_PWD,
    // 用户本地编辑指纹钥匙编辑界面
    USER_EDIT_FINGER_KEY;
}
