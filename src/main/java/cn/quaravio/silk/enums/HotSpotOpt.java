package cn.quaravio.silk.enums;

/**
 * BACK_TO_MAIN here is a separate constant from the same-named ones in other enums.
 */
public enum HotSpotOpt {
    //热点列表显示
    HOTSPOT_LIST,
    //wifi密码设置
    HOTSPOT_SET,
    //回到首页
    BACK_TO_MAIN,
    //热点连接成功
    HOTSPOT_CONNECTED,
    //热点连接失败
    HOTSPOT_CONNECT_FAIL,
    //热点设置开始
    HOT_SPOT_BULID_START,
    //热点设置结束
    HOT_SPOT_BULID_END;
}
