/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push;

import android.content.Context;

/** The push channel of this device. */
public interface CloudPushService {
    /** Registers the device with the push service; the device id is known once it succeeds. */
    void register(Context context, CommonCallback callback);

    /** The id the push service knows this device by, or null before it is registered. */
    String getDeviceId();

    void setDebug(boolean debug);

    void setLogLevel(int logLevel);
}
