/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** The vivo vendor channel: not on this device, so nothing is registered. */
public class VivoRegister {
    public static boolean register(Context context) {
        return false;
    }
}
