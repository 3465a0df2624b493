/*
 * Bridges a React Native JavaScript layer to native Bluetooth peripheral, key-store, certificate
 * and crypto operations. Nearly every @ReactMethod hands its arguments and Promise unchanged to
 * one IBluetoothManager, which is built in the constructor and is expected to settle the promise.
 * If that call throws synchronously, the wrapper logs the exception and rejects the promise, using
 * the method name as the error code. openBle works differently: it launches the system
 * enable-Bluetooth screen and keeps the promise in a field. The activity listener registered in
 * the constructor resolves that promise with 1 or 0 once the result comes back.
 */
package cn.quaravio.silk.module;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import cn.quaravio.silk.ble.utils.AppLog;
import cn.quaravio.silk.manage.BluetoothManager;
import cn.quaravio.silk.module.module_interface.IBluetoothManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;

import javax.annotation.Nonnull;

/* This code provides the capability of peripherals, then the central can scanning,
    connecting, and exchanging data with peripherals. It can also ask the user
    to enable the local Bluetooth device. */

public class BluetoothModule extends ReactContextBaseJavaModule {

    /**
     * Rejection code for openBle when there is no foreground Activity to launch the enable request
     * from.
     */
    private static final String E_ACTIVITY_DOES_NOT_EXIST = "E_ACTIVITY_DOES_NOT_EXIST";
    /**
     * getName returns this value, and JavaScript looks the module up under it, so renaming it
     * breaks the JS side.
     */
    public static final String MODULE_NAME = "PeripheralBleModule";
    /**
     * Passed to startActivityForResult and matched in onActivityResult, so that only the
     * Bluetooth-enable result settles the pending openBle promise.
     */
    protected final int ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE = 0x7003;
    /**
     * The single delegate behind every bridged call except openBle; it is created once per React
     * context in the constructor.
     */
    private IBluetoothManager bleManager;
    private static final String LOG_TAG = "BluetoothModule";

    /**
     * Gets activity results for the whole React context, not only the ones openBle started, so it
     * filters on the stored promise and on the request code.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
            // Every result is logged, including results unrelated to Bluetooth, which helps when
            // tracing why an openBle call never resolved.
            AppLog.LOG_D("BluetoothModule onActivityResult requestCode : " + requestCode + ", resultCode : " + resultCode);
            // If no openBle call has been made yet, the field is null and the result is ignored.
            if (mOpenBlePromise != null){
                if (requestCode == ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE){
                    // The promise is resolved in both cases and never rejected: RESULT_OK gives 1,
                    // and any other code, such as the user declining, gives 0, so JavaScript must
                    // check the number.
                    if (resultCode != Activity.RESULT_OK) {
                        mOpenBlePromise.resolve(0);
                    } else {
                        mOpenBlePromise.resolve(1);
                    }
                }
            }
        }
    };

    /**
     * The order is: create the manager first, then register the listener; without the registration
     * the openBle promise would never be settled.
     */
    public BluetoothModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        bleManager = new BluetoothManager(reactContext);
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    /**
     * React Native calls this to get the JavaScript-facing module name.
     */
    @Override
    @Nonnull
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * Passes the app credentials and the server address to the manager. The catch below only
     * covers exceptions thrown before the manager returns, so asynchronous failures must be
     * reported through the promise by the manager itself.
     */
    @ReactMethod
    public void initData(String appId, String appKey, String appSecret, String quaravioServer, Promise promise){
        try {
            bleManager.initData(appId,appKey,appSecret,quaravioServer,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("initData e -> "+e.toString());
            // Each wrapper rejects in the same way, for example code "initData" with message
            // "initData is err [ java.lang.IllegalStateException: … ]", built from the exception's
            // toString.
            promise.reject("initData", "initData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Passes a device id to the manager, which reports the state of that device's key through the
     * promise.
     */
    @ReactMethod
    public void checkDeviceKeyStatus(String deviceId, Promise promise){
        try {
            bleManager.checkDeviceKeyStatus(deviceId,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("checkDeviceKeyStatus e -> "+e.toString());
            promise.reject("checkDeviceKeyStatus", "checkDeviceKeyStatus is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Removes the key for the given device id through the manager; the result arrives on the
     * promise.
     */
    @ReactMethod
    public void deleteDeviceKey(String deviceId, Promise promise){
        try {
            bleManager.deleteDeviceKey(deviceId,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("deleteDeviceKey e -> "+e.toString());
            promise.reject("deleteDeviceKey", "checkDeviceKeyStatus is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Takes no arguments, so any answer about whether a key store exists comes from the manager's
     * own state.
     */
    @ReactMethod
    public void checkExistKeyStore(Promise promise){
        try {
            bleManager.checkExistKeyStore(promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("checkExistKeyStore e -> "+e.toString());
            promise.reject("checkExistKeyStore", "checkExistKeyStore is err [ " + e.toString() + " ]");
        }
  }

    /**
     * Creates the key store under the caller-supplied keyId; later calls such as genRestoreCode
     * and checkUserKeyLabelState take a keyId as well.
     */
    @ReactMethod
    public void initKeyStore(String keyId,Promise promise){
        try {
            bleManager.initKeyStore(keyId,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("initKeyStore e -> "+e.toString());
            promise.reject("initKeyStore", "initKeyStore is err [ " + e.toString() + " ]");
        }
    }


    /**
     * The throws clause has no effect in practice, because the catch handles every Exception; only
     * Errors can escape to the bridge.
     */
    @ReactMethod
    public void initAgentKeyStore(String userId,String appKey, String certId, String certJson, Promise promise) throws Exception{
        try {

            bleManager.initAgentKeyStore(userId,appKey,certId,certJson,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("initAgentKeyStore e -> "+e.toString());
            promise.reject("initAgentKeyStore", "initAgentKeyStore is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Takes no input; the signed certificate data comes entirely from the manager.
     */
    @ReactMethod
    public void getCertSignData(Promise promise){
        try {

            bleManager.getCertSignData(promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("getCertSignData e -> "+e.toString());
            promise.reject("getCertSignData", "getCertSignData is err [ " + e.toString() + " ]");
        }
    }


    /**
     * The signType integer and the urlsafe flag are passed through without checks, so the manager
     * must cope with values it does not support.
     */
    @ReactMethod
    public void signDataBase64String(String text,boolean urlsafe,int signType,Promise promise) throws Exception{
        try {

            bleManager.signDataBase64String(text,urlsafe,signType,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("signDataBase64String e -> "+e.toString());
            promise.reject("signDataBase64String", "signDataBase64String is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Forwards the text unchanged; the GBK conversion and the Base64 step both happen inside the
     * manager.
     */
    @ReactMethod
    public void base64GBKEncode(String text,Promise promise) throws Exception{
        try {
            bleManager.base64GBKEncode(text,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("base64GBKEncode e -> "+e.toString());
            promise.reject("base64GBKEncode", "base64GBKEncode is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Seven arguments are passed by position, so JavaScript must send them in the same order as
     * the manager's signature; a swap would not be caught here.
     */
    @ReactMethod
    public void verifyLockCert(String text,String publicKey,String signText,String prefix,String keyId,String certJson,Promise promise){
        try {
            bleManager.verifyLockCert(text,publicKey,signText,prefix,keyId,certJson,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("verifyLockCert e -> "+e.toString());
            promise.reject("verifyLockCert", "verifyLockCert is err [ " + e.toString() + " ]");
        }
    }


    /**
     * The data, the peer public key and the urlsafe flag go straight to the manager's ECC
     * encryption.
     */
    @ReactMethod
    public void encryptDataWithECC(String data,String publicKey, boolean urlsafe,Promise promise){

        try {
            bleManager.encryptDataWithECC(data,publicKey, urlsafe, promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("encryptDataWithECC e -> "+e.toString());
            promise.reject("encryptDataWithECC", "encryptDataWithECC is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Signs the text with the manager's ECC key; no key is passed in from JavaScript.
     */
    @ReactMethod
    public void signWithECC(String text,Promise promise){
        try {
            bleManager.signWithECC(text,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("signWithECC e -> "+e.toString());
            promise.reject("signWithECC", "signWithECC is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Saves a PEM certificate and its password under keyId; nothing is checked at this layer.
     */
    @ReactMethod
    public void saveCert(String pemCert,String certPassword, String keyId,Promise promise){

        try {
            bleManager.saveCert(pemCert, certPassword, keyId, promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("saveCert e -> "+e.toString());
            promise.reject("saveCert", "saveCert is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Same parameters as signDataBase64String apart from the text, passed through unchanged.
     */
    @ReactMethod
    public void getCertId(int signType,boolean urlsafe,Promise promise) throws Exception{

        try {

            bleManager.getCertId(signType, urlsafe, promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("getCertId e -> "+e.toString());
            promise.reject("getCertId", "getCertId is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Reports the adapter state through the manager; it does not enable Bluetooth, which is
     * openBle's job.
     */
    @ReactMethod
    public void getBLEState(Promise promise) throws Exception{

        try {
            bleManager.getBLEState(promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("getBLEState e -> "+e.toString());
            promise.reject("getBLEState", "getBLEState is err [ " + e.toString() + " ]");
        }
    }


    /**
     * type, keyId and timeInterval are passed through raw, and the manager decides which
     * advertising mode and interval to use.
     */
    @ReactMethod
    public void startAdvertising(int type,String keyId,int timeInterval,Promise promise){

        try {
            bleManager.startAdvertising(type,keyId,timeInterval,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("startAdvertising e -> "+e.toString());
            promise.reject("startAdvertising", "startAdvertising is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Ends advertising started by startAdvertising, through the same manager instance.
     */
    @ReactMethod
    public void stopAdvertising(Promise promise){
        try {
            bleManager.stopAdvertising(promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("stopAdvertising e -> "+e.toString());
            promise.reject("stopAdvertising", "stopAdvertising is err [ " + e.toString() + " ]");
        }
    }

    /**
     * The clear-text password crosses the bridge as a plain String, and the manager does the
     * encryption.
     */
    @ReactMethod
    public void AESEncryptPwd(String cleanPwd,Promise promise){
        try {
            bleManager.AESEncryptPwd(cleanPwd,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("AESEncryptPwd e -> "+e.toString());
            promise.reject("AESEncryptPwd", "AESEncryptPwd is err [ " + e.toString() + " ]");
        }
    }

    /**
     * The ReadableArray is passed as it is, so the manager must read its element types.
     */
    @ReactMethod
    public void sendMessage(int type, ReadableArray data, Promise promise){
        try {
            bleManager.sendMessage(type,data,promise);

        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("sendMessage e -> "+e.toString());
            promise.reject("sendMessage", "sendMessage is err [ " + e.toString() + " ]");
        }
    }

    /**
     * The JavaScript name differs from the delegate method it calls, insideSecurityHardware, so
     * keep this in mind when searching for callers.
     */
    @ReactMethod
    public void checkSecurityHardware(Promise promise){
        try {
            bleManager.insideSecurityHardware(promise);

        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("checkSecurityHardware e -> "+e.toString());
            promise.reject("checkSecurityHardware", "sendMessage is err [ " + e.toString() + " ]");
        }
    }

    // ble 打开需要自己打开
    private Promise mOpenBlePromise;
    /**
     * Unlike the other methods, this one does not call the manager; the promise stays open until
     * the listener above receives the system dialog's result.
     */
    @ReactMethod
    public void openBle(Promise promise){
        try {
            Activity mCurrentActivity = getCurrentActivity();
            // getCurrentActivity can be null, for example when no Activity is attached, and then
            // there is nothing to start the request from.
            if (mCurrentActivity == null) {
                promise.reject(E_ACTIVITY_DOES_NOT_EXIST, "Activity doesn't exist");
                return;
            }

            // Standard Android intent that asks the user to turn on the local Bluetooth adapter.
            Intent intentBleOpen = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Uses the shared request code, so onActivityResult can tell this result apart from
            // others.
            mCurrentActivity.startActivityForResult(intentBleOpen,ACTIVITY_BLUETOOTH_OPEN_REQUESTCODE);
            // The promise is stored only after the launch succeeded; if startActivityForResult
            // throws, the catch rejects it instead. A second call before the result arrives
            // replaces the stored promise, and only the newer one is resolved.
            mOpenBlePromise = promise;
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("openBle e -> "+e.toString());
            promise.reject("openBle", "openBle is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Asks the manager whether a BLE connection is present; the answer comes through the promise.
     */
    @ReactMethod
    public void checkBleConnection(Promise promise){
        try {
            bleManager.checkBleConnection(promise);

        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("checkBleConnection e -> "+e.toString());
            promise.reject("checkBleConnection", "checkBleConnection is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Passes the data to the manager for HMAC-SHA256; the key is not given from JavaScript.
     */
    @ReactMethod
    public void encryptDataWithHMacsha256(String data,Promise promise){
        try {
            bleManager.encryptDataWithHMacsha256(data,promise);

        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("encryptDataWithHMacsha256 e -> "+e.toString());
            promise.reject("encryptDataWithHMacsha256", "encryptDataWithECC is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Takes the same certificate inputs as initAgentKeyStore plus a server address, and forwards
     * all six arguments in order.
     */
    @ReactMethod
    public void initDOE(String text,String appKey,String certId, String certJson,String quaravioServer, Promise promise){
        try {
            bleManager.initDOE(text,appKey,certId,certJson,quaravioServer,promise);

        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("initDOE e -> "+e.toString());
            promise.reject("initDOE", "initDOE is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Checks the label state for keyId against the given certificate JSON through the manager.
     */
    @ReactMethod
    public void checkUserKeyLabelState(String keyId,String certJson,Promise promise){
        try {
            bleManager.checkUserKeyLabelState(keyId,certJson,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("checkUserKeyLabelState e -> "+e.toString());
            promise.reject("checkUserKeyLabelState", "checkUserKeyLabelState is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Produces a restore code for keyId; restoreUserKey takes it back together with the same
     * keyId.
     */
    @ReactMethod
    public void genRestoreCode(String keyId,Promise promise){
        try {
            bleManager.genRestoreCode(keyId,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("genRestoreCode e -> "+e.toString());
            promise.reject("genRestoreCode", "genRestoreCode is err [ " + e.toString() + " ]");
        }
    }


    /**
     * Rebuilds a user key from keyId and a code that genRestoreCode returned earlier.
     */
    @ReactMethod
    public void restoreUserKey(String keyId,String restoreCode,Promise promise){
        try{
            bleManager.restoreUserKey(keyId,restoreCode,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("restoreUserKey e -> "+e.toString());
            promise.reject("restoreUserKey", "restoreUserKey is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Symmetric partner of decryptData; both use a key held by the manager.
     */
    @ReactMethod
    public void encryptData(String text,Promise promise){
        try{
            bleManager.encryptData(text,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("encryptData e -> "+e.toString());
            promise.reject("encryptData", "encryptData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Reverses encryptData through the manager; the text is expected to be encryptData's output.
     */
    @ReactMethod
    public void decryptData(String text,Promise promise){
        try{
            bleManager.decryptData(text,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("decryptData e -> "+e.toString());
            promise.reject("decryptData", "decryptData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * The JavaScript name getAuthPhoneKeyData maps to the manager's getAuthKeyData, which is given
     * the peer public key.
     */
    @ReactMethod
    public void getAuthPhoneKeyData(String publicKey,Promise promise){
        try{
            bleManager.getAuthKeyData(publicKey, promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("getAuthPhoneKeyData e -> "+e.toString());
            promise.reject("getAuthPhoneKeyData", "getAuthPhoneKeyData is err [ " + e.toString() + " ]");
        }
    }

    /**
     * Passes the userId and the signed payload to the manager, which reports the verification
     * result on the promise.
     */
    @ReactMethod
    public void verifyServerSign(String userId,String mData,Promise promise){
        try{
            bleManager.verifyServerSign(userId,mData,promise);
        }catch (Exception e){
            e.printStackTrace();
            AppLog.LOG_E("verifyServerSign e -> "+e.toString());
            promise.reject("verifyServerSign", "verifyServerSign is err [ " + e.toString() + " ]");
        }
    }
}
