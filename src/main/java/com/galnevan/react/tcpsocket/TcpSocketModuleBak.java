/*
 * Exposes the TCP socket methods to React Native as the "TcpSockets" module by binding to
 * TcpSocketClientService and forwarding each call to its LocalBinder. Binding starts in the
 * constructor, and a latch makes every method wait until the binder arrives. The module registers
 * itself as the binder's event listener, so socket events are emitted to JavaScript through the
 * device event emitter. The binding is released when the React instance is destroyed.
 */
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

import java.util.concurrent.CountDownLatch;

public class TcpSocketModuleBak extends ReactContextBaseJavaModule implements TcpReceiverTask.OnSendEventListener {
    private static final String TAG = "TcpSockets";//NON-NLS
    private final ReactApplicationContext mReactContext;
    private static final int N_THREADS = 2;
    /**
     * Null until onServiceConnected runs; every React method below waits for it through binder().
     */
    private TcpSocketClientService.LocalBinder mLocalBinder;
    /**
     * Counted down once, on the first connection; after that binder() never blocks, even across a
     * later reconnect.
     */
    private final CountDownLatch mBound = new CountDownLatch(1);
    private ServiceConnection mServiceConnection;

    public TcpSocketModuleBak(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mLocalBinder = (TcpSocketClientService.LocalBinder) service;
                // Registering here routes every socket event from the service back to JavaScript
                // through sendEvent.
                mLocalBinder.setOnSentEvent(TcpSocketModuleBak.this);
                mLocalBinder.getService();
                mBound.countDown();
                Log.d(TAG, "TcpSocketClientService is connected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "TcpSocketClientService is disconnected");
                // After an unexpected disconnect the module binds again; until the new connection
                // arrives, mLocalBinder still refers to the old binder.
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
        // Ends the binding made in the constructor; nothing here closes the service's sockets.
        mReactContext.getApplicationContext().unbindService(mServiceConnection);
    }

    @Override
    public String getName() {
        // This name is the key under which JavaScript finds the module.
        return TAG;
    }

    @Override
    public void sendEvent(String eventName, WritableMap eventParams) {
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, eventParams);
    }

    /**
     * React calls the methods below on its native modules thread, and the binding completes on the
     * main thread, so a call that comes first waits for it.
     */
    private TcpSocketClientService.LocalBinder binder() {
        try {
            // If the thread is interrupted before binding completes, the interrupt flag is
            // restored and the method returns mLocalBinder, which is then still null.
            mBound.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mLocalBinder;
    }

    @ReactMethod
    public void connect(final Integer cId, final String host, final Integer port, final ReadableMap options) {
        binder().connect(cId, host, port, options);
    }

    @ReactMethod
    public void write(final Integer cId, final String base64String, final Callback callback) {
        binder().write(cId, base64String, callback);
    }

    @ReactMethod
    public void end(final Integer cId) {
        binder().end(cId);
    }

    @ReactMethod
    public void destroy(Integer clientId) {
        end(clientId);
    }

    @ReactMethod
    public void listen(final Integer cId, final ReadableMap options) {
        binder().listen(cId, options);
    }

    @ReactMethod
    public void setNoDelay(Integer clientId, boolean noDelay) {
        binder().setNoDelay(clientId, noDelay);
    }

    @ReactMethod
    public void setKeepAlive(Integer clientId, boolean enable, int initialDelay) {
        binder().setKeepAlive(clientId, enable, initialDelay);
    }

}
