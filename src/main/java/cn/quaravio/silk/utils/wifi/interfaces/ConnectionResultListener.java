/*
 * Callbacks for one WiFi connection attempt: a MAC address string on success, an int code on
 * failure, and each supplicant state change.
 */
package cn.quaravio.silk.utils.wifi.interfaces;

import android.net.wifi.SupplicantState;

public interface ConnectionResultListener {

    /**
     *  通知WiFi连接成功
     */
    void successfulConnect(String macAddress);

    /**
     *  通知WiFi连接失败
     */
    void errorConnect(int errorCode);

    /**
     *  WiFi状态
     */
    void onStateChange(SupplicantState state);

}
