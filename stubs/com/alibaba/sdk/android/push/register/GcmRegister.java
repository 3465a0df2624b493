/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push.register;

import android.content.Context;

/** The GCM/FCM channel: not on this device, so nothing is registered. */
public class GcmRegister {
    public static boolean register(Context context, String sendId, String applicationId, String projectId,
                                   String apiKey) {
        return false;
    }
}
