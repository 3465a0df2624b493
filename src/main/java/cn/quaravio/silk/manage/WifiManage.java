/*
 * Exposes Wi-Fi control to React Native JavaScript. It can check and toggle Wi-Fi, scan and return
 * access points as a JSON string, connect to and disconnect from an access point, and forward
 * Wi-Fi state broadcasts as "onWifiChangeState" events. Results go back through a Promise, mostly
 * resolved rather than rejected. On Android Q and above, connecting uses
 * ConnectivityManager.requestNetwork with the shared networkCallback, which settles
 * mConnectivityPromise later. Below Q, connectWifi adds and enables a WifiConfiguration and
 * records connectionInfo and mNetId, so disconnectAP can remove that network and re-enable the
 * earlier one. startReceiver and stopReceiver pair up around the broadcast receiver's lifetime.
 */
package cn.quaravio.silk.manage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;

import cn.quaravio.silk.MainApplication;
import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.entity.WifiApInfo;
import cn.quaravio.silk.utils.GsonUtils;
import cn.quaravio.silk.utils.wifi.WifiConnector;
import cn.quaravio.silk.utils.wifi.interfaces.ShowWifiListener;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;

public class WifiManage {
    private static final String TAG = "WifiManage";
    /**
     * Every constructor call overwrites this, so getInstance returns the most recently constructed
     * object.
     */
    private static WifiManage mInstance;
    /**
     * Set to the application instance only when the constructor gets a non-null ReactContext; it
     * stays null after getInstance creates the object with null.
     */
    private Context context;
    private ReactContext reactContext;

    /**
     * Overwritten both by the getWifiList scan callback and by connectAP, so it holds whichever
     * scan finished or was read last.
     */
    private List<ScanResult> mScanResults;
    private WifiStateReceiver wifiStateReceiver;
    /**
     * Network id returned by addNetwork in connectWifi or addNetWork; disconnectAP disables and
     * removes this id below Android Q.
     */
    private int mNetId;
    /**
     * Connection captured by connectWifi just before it switches networks; it stays null until
     * connectWifi runs with a non-null result, and disconnectAP uses that null to mean there is
     * nothing to restore.
     */
    private WifiInfo connectionInfo;
    /**
     * Assigned on the first connectWifiQ; disconnectAP treats null as "no network was requested"
     * and resolves false.
     */
    private ConnectivityManager mConnectivityManager;

    private Promise mWifiListPromise;
    /**
     * Settled by networkCallback on Q and above; each connectAP or disconnectAP call replaces it,
     * so a callback resolves only the latest stored promise.
     */
    private Promise mConnectivityPromise;

    /**
     * Lazily creates an instance without a React context, so events sent through it are only
     * logged as warnings.
     */
    public static WifiManage getInstance(){
        if(mInstance == null){
            mInstance = new WifiManage(null);
        }
        return mInstance;
    }

    public WifiManage(ReactContext reactContext) {
        if(reactContext!=null){
            this.reactContext = reactContext;
            context = MainApplication.getInstance();
        }
        mInstance = this;
    }

    /**
     * Wraps the state text into a map {"state": state} for the JS event; WifiStateReceiver calls
     * it on Wi-Fi state changes.
     */
    public void onWifiChanageState(String state){
        WritableMap map = Arguments.createMap();
        map.putString("state",state);
        sendEvent("onWifiChangeState",map);
    }

    /**
     * 发送js消息
     * @param eventName
     * @param params
     */
    private void sendEvent(String eventName, WritableMap params) {
        if(reactContext!=null){
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        }else{
            AppLog.LOG_W("sendEvent reactContext is null！");
        }
    }

    public void wifiIsAvailable(Promise promise){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        promise.resolve(wifiEnabled);
    }

    public void setWifiEnable(boolean isEnable, Promise promise){
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Resolves with setWifiEnabled's boolean, which reports whether the request was accepted,
        // not whether Wi-Fi has finished switching.
        boolean success = wifiManager.setWifiEnabled(isEnable);
        promise.resolve(success);
    }

    /**
     * The scan completes asynchronously through ShowWifiListener. Success resolves with a JSON
     * string of WifiApInfo objects; a scan error also resolves, with an error message string, so
     * the JS side must tell the two apart by content.
     */
    public void getWifiList(Promise promise){
        WifiConnector wifiConnector = new WifiConnector(context);
        wifiConnector.showWifiList(new ShowWifiListener() {
            @Override
            public void onNetworksFound(WifiManager wifiManager, List<ScanResult> wifiScanResult) {
                AppLog.LOG_I("onNetworksFound wifiScanResult -> "+wifiScanResult.size());
                mScanResults = wifiScanResult;

                List<WifiApInfo> wifiApInfoList = new ArrayList<>();
                for (ScanResult scanResult : mScanResults) {
                    boolean is5g = false;
                    int frequency = scanResult.frequency;
                    // Frequency is in MHz and the open interval marks 5 GHz: 5180 gives true, 2437
                    // gives false, and exactly 4900 or 5900 gives false.
                    if (frequency > 4900 && frequency < 5900) {
                        is5g = true;
                    }
                    WifiApInfo info = new WifiApInfo();
                    info.setSSID(scanResult.SSID);
                    info.setAuthMode(getType(scanResult));
                    info.setRssi(scanResult.level);
                    info.setIs5G(is5g);
                    wifiApInfoList.add(info);
                }

                // Null fields are kept in the JSON, and JS receives a string, not a native array.
                String listStr = GsonUtils.toJsonWtihNullField(wifiApInfoList);
                if (promise != null) {
                    promise.resolve(listStr);
                }
            }

            @Override
            public void onNetworksFound(JSONArray wifiScanResult) {
                AppLog.LOG_I("onNetworksFound ...");
            }

            @Override
            public void errorSearchingNetworks(int errorCode) {
                AppLog.LOG_E("getWifiList errorSearchingNetworks errorCode -> "+errorCode);
                promise.resolve("getWifiList errorCode -> "+errorCode);
            }
        });
    }

    /**
     * Compares SSIDs exactly, so ssid must be in stored form, which getWifiConfig writes wrapped
     * in double quotes. Every matching configuration is removed, with a save after each removal.
     */
    public static void removeWifiBySsid(WifiManager wifiManager, String ssid) {
        List<WifiConfiguration> wifiConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration wifiConfig: wifiConfigs) {
            if (wifiConfig.SSID.equals(ssid)) {
                wifiManager.removeNetwork(wifiConfig.networkId);
                wifiManager.saveConfiguration();
            }
        }
    }

    public void connectAP(String apName,String password,int authMode,Promise promise){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // startScan only requests a new scan; getScanResults returns the results already cached,
        // so an access point that just appeared may not be in the list yet.
        wifiManager.startScan();
        mScanResults = wifiManager.getScanResults();

        AppLog.LOG_I(TAG,"connectAP ssid : "+apName+" , type : "+authMode);
        // 需要连接的SSID、Passphrase
        ScanResult resultTmp = null;
        if(mScanResults!=null){
            for (ScanResult result : mScanResults) {
                // Case-insensitive; the first matching result is kept.
                if (result.SSID.equalsIgnoreCase(apName)) {
                    resultTmp = result;
                    break;
                }
            }

            // On Q and above, the promise is stored and settled later by networkCallback, and the
            // request is built from apName and password.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                mConnectivityPromise = promise;
                connectWifiQ(apName, password, networkCallback);
                return;
            }else{
                // 连接WiFi
                boolean connectState =  connectWifi(resultTmp,password);
                AppLog.LOG_I(TAG,"connectAP connectState : "+connectState);
                promise.resolve(connectState);
            }
        }
    }

    //断开连接
    public void disconnectAP(Promise promise){
        // On Q and above, the stored promise is replaced first, so a late networkCallback event
        // would resolve this call's promise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mConnectivityPromise = promise;
            if (mConnectivityManager != null) {
                // Unregistering the callback releases the network that connectWifiQ requested with
                // it.
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
                // Unregistering calls no callback back, so the promise is settled here.
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        }else{
            if (connectionInfo != null) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Disables and removes the network added by connectWifi, then re-enables the one
                // that was active before it.
                boolean isOk = wifiManager.disableNetwork(mNetId);
                wifiManager.removeNetwork(mNetId);
                wifiManager.enableNetwork(connectionInfo.getNetworkId(), true);
                AppLog.LOG_I(TAG,"disconnectAP isOk : "+isOk);
                promise.resolve(isOk);
            } else {
                promise.resolve(false);
            }
        }
    }

    /**
     * A single callback object is shared by connectWifiQ, which registers it, and disconnectAP,
     * which unregisters it. Each event resolves whatever mConnectivityPromise holds at that
     * moment.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            AppLog.LOG_I(TAG,"networkCallback onAvailable ...");
            mConnectivityPromise.resolve(true);
        }

        @Override
        public void onUnavailable() {
            AppLog.LOG_E(TAG,"networkCallback onUnavailable ...");
            mConnectivityPromise.resolve(false);
        }
    };

    /**
     * Builds six random bytes as two-digit lowercase hex joined by colons, 17 characters in all.
     * For example, nextInt returning 10 gives "a", which is padded to "0a", and the result looks
     * like "0a:3f:c1:07:9e:44".
     */
    public String randomMacAddress(){
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < 6) {
            if (builder.length() > 0) {
                builder.append(":");
            }
            String hex = Integer.toHexString(new Random().nextInt(256));
            if (hex.length() < 2) {
                // Appends the digit "0" before single-digit hex so each byte takes two characters.
                builder.append(0);
            }
            builder.append(hex);
            i++;
        }
        return builder.toString();
    }

    /**
     * PATTERN_PREFIX matches any SSID that starts with ssid, so "Cam" also matches "Camera_01".
     * Removing NET_CAPABILITY_INTERNET lets a local-only access point satisfy the request. The
     * result arrives through networkCallback.
     */
    private void connectWifiQ(String ssid, String wifiPwd, ConnectivityManager.NetworkCallback networkCallback) {

        WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                .build();

        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build();

        // The shared callback is unregistered before it is requested again; the catch covers the
        // case where disconnectAP already unregistered it.
        if (mConnectivityManager != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException e) {
                // The callback is not registered at the moment.
            }
        }
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        mConnectivityManager.requestNetwork(request, networkCallback);

    }

    /**
     * Saved configurations store SSIDs in double quotes, so the match is against the quoted form.
     * It returns null when the saved list is null or nothing matches.
     */
    private WifiConfiguration isExist(String SSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        if (existingConfigs == null) {
            return null;
        }
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig;
            }
        }
        return null;
    }

    /**
     * Clears all bitsets, quotes the SSID and removes any saved configuration with the same SSID,
     * so that addNetwork creates a fresh entry. The hidden branch sets up WPA-PSK with TKIP and
     * CCMP and uses the password; the other branch is open (KeyMgmt.NONE) and ignores the
     * password.
     */
    private WifiConfiguration getWifiConfig(String SSID, String Password, boolean isHiddenSSID) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        wifiConfiguration.SSID = "\"" + SSID + "\"";
        WifiConfiguration existingConfig = isExist(SSID);
        if (existingConfig != null) {
            wifiManager.removeNetwork(existingConfig.networkId);
        }
        if (isHiddenSSID) {
            wifiConfiguration.hiddenSSID = true; //是否是隐藏网络
            wifiConfiguration.preSharedKey = "\"" + Password + "\"";
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        } else {
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return wifiConfiguration;
    }


    /**
     * 将扫描到的网络作为开放网络添加到内存中，通过其网络ID连接它
     *
     * @param result
     * @param password
     * @return
     */
    private boolean connectWifi(ScanResult result, String password) {
        if (result == null) {
            return false;
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Captured before disabling so that disconnectAP can re-enable this network later.
        connectionInfo = wifiManager.getConnectionInfo();
        wifiManager.disableNetwork(wifiManager.getConnectionInfo().getNetworkId());
        WifiConfiguration wifiConfig = getWifiConfig(result.SSID, "", false);
        // addNetwork returns -1 on failure, and enableNetwork with that id then returns false.
        mNetId = wifiManager.addNetwork(wifiConfig);
        boolean enable = wifiManager.enableNetwork(mNetId, true);
        return enable;
    }

    /**
     * Disables the current connection, then either re-enables an already saved config, if
     * networkId is 0 or above, or adds, saves and enables a new one. It returns the enable result,
     * or false when the add fails.
     */
    public boolean addNetWork(WifiConfiguration wcg,WifiManager mWifiManager) {
        WifiInfo mWifiInfo = mWifiManager.getConnectionInfo();
        if(mWifiInfo!=null){
            mWifiManager.disableNetwork(mWifiInfo.getNetworkId());
        }
        // A networkId of 0 or above is taken as an already saved network, which is enabled and
        // updated instead of added again.
        if (wcg.networkId >= 0) {
            boolean res = mWifiManager.enableNetwork(wcg.networkId, true);
            mWifiManager.updateNetwork(wcg);
            return res;
        }
        // A negative id means the add failed; nothing is saved in that case.
        mNetId = mWifiManager.addNetwork(wcg);
        if (mNetId >= 0) {
            mWifiManager.saveConfiguration();
            return mWifiManager.enableNetwork(mNetId, true);
        }
        return false;
    }


    /**
     * 获取Wifi 热点类型
     *
     * @param scanResult
     * @return
     */
    private int getType(ScanResult scanResult) {
        String capabilities = scanResult.capabilities;
        if (capabilities.contains("WPA")) {
            return 2;
        } else if (capabilities.contains("WEP")) {
            return 1;
        } else {
            return 0;
        }
    }

    // 注册广播接收
    public void startReceiver() {
        // Each call creates a new receiver and keeps only the latest reference, which is the one
        // stopReceiver unregisters.
        AppLog.LOG_I(TAG,"startReceiver");
        IntentFilter intentFilter = new IntentFilter();
        //网络连接状态改变之后的广播
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        //wifi状态改变之后的广播
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        ////全局SUPPLICANT状态
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

        wifiStateReceiver = new WifiStateReceiver();
        context.registerReceiver(wifiStateReceiver, intentFilter);
    }

    // 解除广播接收器
    public void stopReceiver() {
        AppLog.LOG_I(TAG,"stopReceiver");
        // The null check lets stopReceiver run before startReceiver, or twice, without
        // unregistering anything.
        if (wifiStateReceiver != null) {
            context.unregisterReceiver(wifiStateReceiver);
            wifiStateReceiver = null;
        }
    }

    public String getConnectWifiSsid(Context context) {
        WifiManager wifi_service = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi_service.getConnectionInfo();
        // Strips quotes and angle brackets: "\"Home\"" becomes Home, and "<unknown ssid>" becomes
        // "unknown ssid".
        return wifiInfo.getSSID().replace("\"", "")
                .replace("<", "")
                .replace(">", "");
    }

    /**
     * Only WIFI_STATE_CHANGED_ACTION produces a JS event; the other registered actions are only
     * logged or checked.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                AppLog.LOG_I(TAG,"WIFI_STATE_CHANGED_ACTION");
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // A state value outside the five handled cases leaves the empty string, which is
                // still emitted.
                String state = "";
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        //wifi已关闭
                        state = "off";
                        break;
                    case WifiManager.WIFI_STATE_DISABLING:
                        state = "turning_off";
                        break;
                    case WifiManager.WIFI_STATE_ENABLING:
                        state = "turning_on";
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        state = "on";
                        break;
                    case WifiManager.WIFI_STATE_UNKNOWN:
                        state = "unknown";
                        break;
                }
                onWifiChanageState(state);
            }

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                AppLog.LOG_I(TAG,"NETWORK_STATE_CHANGED_ACTION");
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo != null) {
                    NetworkInfo.State state = networkInfo.getState();
                    if (NetworkInfo.State.CONNECTED == state) {

                    } else if (NetworkInfo.State.DISCONNECTING == state) {


                    }
                }
            }

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                AppLog.LOG_I(TAG,"CONNECTIVITY_ACTION");
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The extra can be absent, so info is null-checked before it is logged.
                NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                if (info != null) {
                    AppLog.LOG_I(TAG,"info.getTypeName():" +info.getTypeName()); // 网络类型名称，可能是“WIFI”、“MOBILE”等。
                    AppLog.LOG_I(TAG,"getSubtypeName():" +info.getSubtypeName()); // 网络子类型名称。
                    AppLog.LOG_I(TAG,"getState():" + info.getState()); //枚举类型(包含:CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING, SUSPENDED, UNKNOWN)
                    AppLog.LOG_I(TAG,"getDetailedState():" + info.getDetailedState().name()); //详细状态

                    AppLog.LOG_I(TAG,"getDetailedState():" + info.getExtraInfo()); // 网络信息
                    AppLog.LOG_I(TAG,"getType():" +info.getType()); // 网络类型
                    if (NetworkInfo.State.CONNECTED == info.getState()) {
                    } else {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                            if (NetworkInfo.State.DISCONNECTING == info.getState()) {
                            } else {
                            }
                        }
                    }
                }
            }

            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                AppLog.LOG_I(TAG,"SUPPLICANT_STATE_CHANGED_ACTION");

                // -1 is returned when the intent carries no supplicant error extra; the value is
                // only logged.
                int supl_err = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                AppLog.LOG_I(TAG,"linkWifiResult -> "+supl_err);
            }
        }
    }
}
