/*
 * Connects the device to a Wi-Fi access point by SSID and password for a React Native module and
 * reports the outcome through a React Promise. On Android Q and later, connectAP hands off to
 * connectWifiQ, which requests a Wi-Fi network matching the SSID. The shared networkCallback then
 * resolves the promise stored in mConnectivityPromise. On older releases connectWifi builds a
 * WifiConfiguration from the scan result's security type and addNetWork adds, saves and enables
 * it. The new id is kept in mNetId and the prior connection in connectionInfo, so disconnectAP can
 * remove one and re-enable the other.
 */
package com.galnevan.react.tcpsocket.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;

import java.util.List;
import java.util.Random;

public class WifiManage {
  private static final String TAG = "WifiManage";

  private WifiInfo connectionInfo;
  private int mNetId;
  private Context context = null;
  private ReactContext reactContext = null;
  private List<ScanResult> mScanResults;
  private static WifiManage mInstance;//单例

  private Promise mConnectivityPromise;
  private ConnectivityManager mConnectivityManager;

  /**
   * The constructor overwrites mInstance, so this returns the most recently constructed instance
   * and only builds one, with a null ReactContext, when none exists.
   */
  public static WifiManage getInstance() {
    if (mInstance == null) {
      mInstance = new WifiManage((ReactContext)null);
    }
    return mInstance;
  }

  public WifiManage(ReactContext reactContext) {
    this.reactContext = reactContext;
    this.context = reactContext;
    mInstance = this;
  }

  /**
   * The scan is only started here, and results are read at once, so they may come from an earlier
   * scan. The first result whose SSID matches ignoring case is used.
   */
  public void connectAP(String ssid, String password, int state, Promise promise) {
    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    wifiManager.startScan();
    //扫描wifi结果。
    mScanResults = wifiManager.getScanResults();
    Log.i(TAG, "connectAP ssid : " + ssid
            + " , type : " + state);
    if (mScanResults != null) {
      ScanResult scanResult = null;
      for (ScanResult result : mScanResults) {
        if (result.SSID.equalsIgnoreCase(ssid)) {
          scanResult = result;
          break;
        }
      }

      // On Q and later the scan match is not used, and the promise is resolved later by
      // networkCallback rather than here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        mConnectivityPromise = promise;
        connectWifiQ(ssid, password, networkCallback);
      } else if (scanResult == null) {
        Log.e(TAG, "connectAP no scan result for ssid : " + ssid);
        promise.resolve(false);
      } else {
        boolean connectState = connectWifi(scanResult, password);
        Log.i(TAG, "connectAP connectState : " + connectState);
        promise.resolve(connectState);
      }
    }
  }

  /**
   * One callback object serves both connecting and disconnecting, so unregistering can target
   * exactly what requestNetwork registered. It resolves whichever promise was stored last.
   */
  ConnectivityManager.NetworkCallback  networkCallback = new ConnectivityManager.NetworkCallback() {
    @Override
    public void onAvailable(Network network) {
      Log.i(TAG, "networkCallback onAvailable ...");
      mConnectivityPromise.resolve(true);
    }

    @Override
    public void onUnavailable() {
      Log.e(TAG, "networkCallback onUnavailable ...");
      mConnectivityPromise.resolve(false);
    }
  };

  /**
   * On Q and later, dropping the callback releases the requested network, and the promise resolves
   * true either way. Before Q, the network added by addNetWork is disabled and removed, then the
   * network saved by connectWifi is re-enabled.
   */
  public void disconnectAP(Promise promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      mConnectivityPromise = promise;
      unregisterNetworkCallbackSafely(networkCallback);
      promise.resolve(true);
    } else {
      WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      boolean isOk = wifiManager.disableNetwork(mNetId);
      wifiManager.removeNetwork(mNetId);
      if (connectionInfo != null) {
        wifiManager.enableNetwork(connectionInfo.getNetworkId(), true);
      }
      Log.i(TAG, "disconnectAP isOk : " + isOk);
      promise.resolve(isOk);
    }
  }

  /**
   * unregisterNetworkCallback throws IllegalArgumentException for a callback that is not
   * registered. Catching it lets connectWifiQ call this before its first request, and a null
   * manager means no request was ever made.
   */
  private void unregisterNetworkCallbackSafely(ConnectivityManager.NetworkCallback callback) {
    if (mConnectivityManager == null) {
      return;
    }
    try {
      mConnectivityManager.unregisterNetworkCallback(callback);
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "networkCallback was not registered");
    }
  }

  /**
   * Builds six random bytes as two-digit lowercase hex joined by colons; for example nextInt gives
   * 10, toHexString gives "a", and the padding makes it "0a".
   */
  public String randomMacAddress() {
    //MAC地址范围
    StringBuilder builder = new StringBuilder();
    for (int i = 0; i < 6; i++) {
      if (builder.length() > 0) {
        builder.append(":");
      }
      String temp = Integer.toHexString(new Random().nextInt(256));
      if (temp.length() < 2) {
        builder.append(0);
      }
      builder.append(temp);
    }
    return builder.toString();
  }
  @RequiresApi(api = Build.VERSION_CODES.Q)
  public void connectWifiQ(String ssid, String password, ConnectivityManager.NetworkCallback networkCallback) {

    // A prefix pattern means an ssid of "Lab" also matches an access point named "Lab-5G".
    WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
            .build();

    // Removing the internet capability lets the request match an access point that offers no
    // internet access.
    NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build();

    mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    // A callback cannot be registered twice, so any earlier request made with it is released
    // first.
    unregisterNetworkCallbackSafely(networkCallback);
    mConnectivityManager.requestNetwork(networkRequest, networkCallback);
  }

  public boolean connectWifi(ScanResult scResult, String password) {
    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    connectionInfo = wifiManager.getConnectionInfo();
    Log.i(TAG, "connectWifi connectionInfo : " + connectionInfo.toString());

    WifiConfiguration config = new WifiConfiguration();
    config.hiddenSSID = false;
    // WifiConfiguration expects a plain-text SSID wrapped in double quotes.
    config.SSID = "\"" + scResult.SSID + "\"";
    config.status = WifiConfiguration.Status.ENABLED;

    // Capabilities are checked in order, so a network advertising several types takes the first of
    // WEP, PSK or EAP, and anything else is set up as open.
    if (scResult.capabilities.contains("WEP")) {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      config.allowedAuthAlgorithms.set(0);
      config.allowedGroupCiphers.set(1);
      config.wepTxKeyIndex = 0;
      config.wepKeys[0] = password;
    } else if (scResult.capabilities.contains("PSK")) {
      // Quoting marks the key as an ASCII passphrase rather than hex.
      config.preSharedKey = "\"" + password + "\"";
    } else if (scResult.capabilities.contains("EAP")) {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
      config.allowedAuthAlgorithms.set(0);
      config.allowedPairwiseCiphers.set(1);
      config.allowedProtocols.set(0);
      config.preSharedKey = "\"" + password + "\"";
    } else {
      config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
      config.preSharedKey = null;
      config.wepKeys[0] = "\"\"";
      config.wepTxKeyIndex = 0;
    }

    return addNetWork(config, wifiManager);
  }

  public boolean addNetWork(WifiConfiguration config, WifiManager wifiManager) {
    WifiInfo wifiInfo =  wifiManager.getConnectionInfo();
    if (wifiInfo != null) {
      wifiManager.disableNetwork(wifiInfo.getNetworkId());
    }
    // A freshly built WifiConfiguration has no assigned id, so connectWifi's configurations take
    // the add path below.
    if (config.networkId > 0) {
      boolean enableNet = wifiManager.enableNetwork(config.networkId, true);
      wifiManager.updateNetwork(config);
      return enableNet;
    }

    mNetId = wifiManager.addNetwork(config);
    // addNetwork returns -1 on failure, which leads to false.
    if (mNetId >= 0) {
      wifiManager.saveConfiguration();
      return wifiManager.enableNetwork(mNetId, true);
    }
    return false;
  }

}
