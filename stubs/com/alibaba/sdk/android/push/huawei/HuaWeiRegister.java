/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push.huawei;

import android.app.Application;

/** The Huawei vendor channel: not on this device, so nothing is registered. */
public class HuaWeiRegister {
    public static boolean register(Application application) {
        return false;
    }
}
