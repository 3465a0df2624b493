package com.galnevan.react.tcpsocket;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Forwards each React method to the service's LocalBinder and relays binder events to JavaScript
 * through sendEvent.
 */
public class TcpSocketModuleBak extends ReactContextBaseJavaModule implements TcpReceiverTask.OnSendEventListener {
    private static final String TAG = "TcpSockets";//NON-NLS
    private final ReactApplicationContext mReactContext;
    private static final int N_THREADS = 2;
    /**
     * Null until onServiceConnected runs; every React method below dereferences it, so none may be
     * called before binding completes.
     */
    private TcpSocketClientService.LocalBinder mLocalBinder;
    private ServiceConnection mServiceConnection;

    public TcpSocketModuleBak(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mLocalBinder = (TcpSocketClientService.LocalBinder) service;
                // Without this listener the binder drops every event.
                mLocalBinder.setOnSentEvent(TcpSocketModuleBak.this);
                mLocalBinder.getService();
                Log.d(TAG, "TcpSocketClientService is connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "TcpSocketClientService is disconnected");
                // Binds again after the connection is lost, so a fresh binder replaces the stale
                // one on reconnection.
                Intent intentService = new Intent(mReactContext.getApplicationContext(), TcpSocketClientService.class);
                mReactContext.getApplicationContext().bindService(intentService, mServiceConnection, Service.BIND_AUTO_CREATE);
            }
        };
        Log.d(TAG, reactContext.getApplicationContext().getPackageCodePath());
        Intent intentService = new Intent(reactContext.getApplicationContext(), TcpSocketClientService.class);
        reactContext.getApplicationContext().bindService(intentService, mServiceConnection, Service.BIND_AUTO_CREATE);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Unbinds when the React instance is torn down.
        mReactContext.getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public String getName() {
        // TAG doubles as the module name JavaScript uses, so renaming it renames the module.
        return TAG;
    }

    @Override
    public void sendEvent(String eventName, WritableMap eventParams) {
        // Event names are those the binder passes: connect, data, close, error and connection.
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventParams);
    }

    @ReactMethod
    public void connect(final Integer cId, final String host, final Integer port, final ReadableMap options) {
        mLocalBinder.connect(cId, host, port, options);
    }

    @ReactMethod
    public void write(final Integer cId, final String base64String, final Callback callback) {
        mLocalBinder.write(cId, base64String, callback);
    }

    @ReactMethod
    public void end(final Integer cId) {
        mLocalBinder.end(cId);
    }

    @ReactMethod
    public void destroy(Integer clientId) {
        end(clientId);
    }

    @ReactMethod
    public void listen(final Integer cId, final ReadableMap options) {
        mLocalBinder.listen(cId, options);
    }

    @ReactMethod
    public void setNoDelay(Integer clientId, boolean noDelay) {
        mLocalBinder.setNoDelay(clientId, noDelay);
    }

    @ReactMethod
    public void setKeepAlive(Integer clientId, boolean enable, int initialDelay) {
        mLocalBinder.setKeepAlive(clientId, enable, initialDelay);
    }

}
