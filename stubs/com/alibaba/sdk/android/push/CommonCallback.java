/* Stand-in for Aliyun mobile push (com.alibaba.sdk.android.push, not served here): a plain push
 * service that lets the app run; no server is reached. See README "Stand-ins". */
package com.alibaba.sdk.android.push;

/** Told how a push service call ended. */
public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
