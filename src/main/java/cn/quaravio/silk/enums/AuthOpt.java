package cn.quaravio.silk.enums;

/**
 * Describe:授权activity  文件操作任务枚举
 */
public enum AuthOpt {
    //选择某个用户添加钥匙
    SELECT_USER_TO_ADD,
    //选择空白用户添加钥匙
    SELECT_BLANK,
    //返回首页MainActivity
    BACK_TO_MAIN,
    //跳转权限管理页面
    TO_MANAGE,
    //授权钥匙类型选择界面
    AUTH_KEY_TYPE,
    //出现已有租用卡和租用手机的通用授权界面
    SELECT_AUTH_PHONE,
    //出现已有管理卡和管理手机的通用授权界面
    SELECT_AUTH_SELF_PHONE,
    //选择授权卡界面
    SELECT_CARD_TYPE,
    //接收读卡返回，跳转授权界面
    SELECT_AUTH_CARD,
    //选择升级IC卡
    SELECT_IC_CARD,
    //出现通用授权界面（隐藏已有租用卡）
    SELECT_HUAWEI_PAY,
    //华为支付tips页面
    HUAWEI_PAY_TIPS,
    //选择手机管理秘钥界面
    SELECT_HUAWEI_PHONE,
    //选择授权华为支付界面
    SELECT_UNSUPPORT_HUAWEI_PAY,
    //进入密码管理页面 （密码编辑，查询）
    SELECT_AUTH_PWD,
    // 指纹管理界面进入
    SELECT_AUTH_FINGER,
    //网络授权，新建用户，新建管理界面
    AUTH_USER_BUILD,
    //返回某一类用户钥匙列表
    AUTH_TO_USER_KEY_LIST,
    //授权结束
    AUTH_RESULT
}
