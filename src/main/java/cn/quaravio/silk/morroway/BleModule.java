/*
 * React Native module registered as "BleModule" that forwards JavaScript Bluetooth requests to a
 * NewBleModel built in the constructor. Most bridge methods wrap one model call in try/catch and
 * turn a thrown exception into a rejection, except disConnected, which resolves true, and
 * stopSearch, which only prints the trace. openBle launches the system enable-Bluetooth prompt and
 * parks its promise in a field until the activity listener receives the result.
 */
package cn.quaravio.silk.morroway;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.morroway.manager.NewBleModel;
import cn.quaravio.silk.morroway.utils.ArrayUtils;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

public class BleModule extends ReactContextBaseJavaModule {
  public static final String MODULE_NAME = "BleModule";
  private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
  /**
   * Request code for the enable-Bluetooth intent; onActivityResult compares against it so results
   * for other requests started from the same activity are ignored.
   */
  protected final int ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE = 0x7001;
  private Context context;
  private NewBleModel mBleModel;
  private ReactApplicationContext reactContext;
  /**
   * Set by openBle only after the intent is launched; while it stays null the listener drops every
   * result.
   */
  private Promise mOpenBlePromise;
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
    @Override public void onActivityResult(Activity activity, int requestCode, int resultCode,
        Intent data) {
      AppLog.LOG_D("BleModule onActivityResult requestCode : "
              + requestCode
              + ", resultCode : "
              + resultCode
              + ",mOpenBlePromise : "
              + mOpenBlePromise);
      if (mOpenBlePromise == null || requestCode != ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE) {
        return;
      }
      // Only RESULT_OK counts as enabled: a declined prompt returns RESULT_CANCELED, so JavaScript
      // receives 0 instead of 1.
      if (resultCode == Activity.RESULT_OK) {
        mOpenBlePromise.resolve(1);
      } else {
        mOpenBlePromise.resolve(0);
      }
    }
  };

  public BleModule(ReactApplicationContext reactContext) {
    super(reactContext);
    context = reactContext;

    this.reactContext = reactContext;
    mBleModel = new NewBleModel(reactContext);
    // Without this registration openBle's promise would never be settled, since the result arrives
    // only through the listener.
    reactContext.addActivityEventListener(mActivityEventListener);

    AppLog.LOG_D("BleModule created");
  }

  @Override public String getName() {
    return MODULE_NAME;
  }

  @Override public void invalidate() {
    super.invalidate();
    // Forwards the teardown to the model after the base class has run its own.
    mBleModel.onCatalystInstanceDestroy();
  }

  @ReactMethod public void openBle(Promise promise) {
    try {
      Activity currentActivity = getCurrentActivity();
      // With no foreground activity the system prompt cannot be launched, so the call rejects at
      // once.
      if (currentActivity == null) {
        promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
        return;
      }

      Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      currentActivity.startActivityForResult(intent, ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE);
      // Stored after the launch, so if startActivityForResult throws, the catch rejects and the
      // field keeps its earlier value.
      mOpenBlePromise = promise;
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.LOG_E("openBle e -> " + e.toString());
      promise.reject("openBle", "openBle is err [ " + e.toString() + " ]");
    }
  }

  /**
   * 获取蓝牙状态
   */
  @ReactMethod public void getBleStatus(Promise promise) {
    try {
      mBleModel.getBleStatus(promise);
    } catch (Exception e) {
      e.printStackTrace();
      promise.reject("getBleStatus ", "getBleStatus is err [ " + e.toString() + " ]");
    }
  }

  /**
   * 停止查找
   */
  @ReactMethod public void stopSearch() {
    try {
      // No promise here, so a failure to stop the scan is only printed and never reported to
      // JavaScript.
      mBleModel.stopScan();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * 连接
   *
   * @param address 锁address
   * @param type 连接类型 promise: Promise
   */
  @ReactMethod public void connectDevice(String address, int type, Promise promise) {
    try {
      mBleModel.connect(address, type, promise);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.LOG_E("connectDevice e -> " + e.toString());
      promise.reject("connect ", "connect is err [ " + e.toString() + " ]");
    }
  }

  /**
   * 断开连接
   *
   * @param address 锁address promise 断开连接的回调函数
   */
  @ReactMethod public void disConnected(String address, Promise promise) {
    try {
      // The model takes the promise first and the address second, the reverse of this method's
      // parameters.
      mBleModel.disConnected(promise, address);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.LOG_E("disConnected e -> " + e.toString());
      // Resolving true instead of rejecting means JavaScript sees the disconnect as done even when
      // the model call threw.
      promise.resolve(true);
    }
  }

  /**
   * 发送数据
   *
   * @param msg 发送的数组 promise 发送数据的返回 sendMessage( [ 0, 210, 35, 2, 31, 18, 4, 39, 1, 89, 3,
   * 2, 43, 0 ], function (ret) { console.log(ret); })
   */
  @ReactMethod public void sendData(ReadableArray msg, Promise promise) {
    try {
      // jsArray2bytes runs inside the try, so a conversion error is rejected the same way as a
      // send error.
      mBleModel.sendMessage(ArrayUtils.jsArray2bytes(msg), promise);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.LOG_E("sendData e -> " + e.toString());
      promise.reject("sendMessage ", "sendMessage is err [ " + e.toString() + " ]");
    }
  }

  /**
   * 查找锁
   *
   * @param options 查找锁参数 promise 查找锁的回调函数
   */
  @ReactMethod public void scanDevices(ReadableMap options, int time, Promise promise) {
    try {
      mBleModel.scanDevices(options, time, promise);
    } catch (Exception e) {
      e.printStackTrace();
      AppLog.LOG_E("scanDevices e -> " + e.toString());
      promise.reject("scanDevices ", "scanDevices is err [ " + e.toString() + " ]");
    }
  }

  @ReactMethod @Deprecated public void upgradeFirmware(String bin, Promise promise) {
  }

  public void scanDevices(String name, String address, String paperNumber, int deviceType,
      Promise promise) {

  }
}
