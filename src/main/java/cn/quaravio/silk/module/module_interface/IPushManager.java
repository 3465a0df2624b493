/*
 * Push contract: initAliPushSDK needs an Android Context; getRegistrationID answers only through
 * its Promise.
 */
package cn.quaravio.silk.module.module_interface;

import android.content.Context;

import com.facebook.react.bridge.Promise;

public interface IPushManager {
  void getRegistrationID(Promise promise) throws Exception;
  void initAliPushSDK(Context context);
}
