/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactNativeApplicationEntryPoint;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host: start builds a ReactApplicationContext and asks every package, in list order, for its
 * modules, registering each under its getName() (two modules of one name are an error, as in React
 * Native); then each module is initialised. The context follows the host activity's lifecycle:
 * its current activity is the last resumed one until that one is destroyed.
 */
public class ReactHostImpl implements ReactHost {
    private final Context context;
    private final List<ReactPackage> packages;
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReactApplicationContext reactContext;
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    public ReactHostImpl(Context context, List<ReactPackage> packages) {
        this.context = context;
        this.packages = new ArrayList<>(packages);
    }

    @Override
    public synchronized ReactContext getCurrentReactContext() {
        return reactContext;
    }

    @Override
    public void start() {
        ReactApplicationContext created;
        synchronized (this) {
            if (reactContext != null) {
                return;
            }
            if (!ReactNativeApplicationEntryPoint.isLoaded()) {
                throw new IllegalStateException("React Native is not loaded: the Application calls "
                        + "ReactNativeApplicationEntryPoint.loadReactNative first");
            }
            created = createReactContext();
            reactContext = created;
        }
        Activity activity = currentActivity.get();
        if (activity != null) {
            created.onHostResume(activity);
        }
        for (ReactInstanceEventListener listener : listeners) {
            listener.onReactContextInitialized(created);
        }
    }

    private ReactApplicationContext createReactContext() {
        ReactApplicationContext created = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(created)) {
                NativeModule existing = created.getNativeModule(module.getName());
                if (existing != null) {
                    throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                            + " tried to override " + existing.getClass().getSimpleName() + " for module name "
                            + module.getName());
                }
                created.registerNativeModule(module);
            }
        }
        for (NativeModule module : created.getNativeModules()) {
            module.initialize();
        }
        return created;
    }

    @Override
    public void reload(String reason) {
        mainHandler.post(() -> {
            ReactApplicationContext old;
            synchronized (this) {
                old = reactContext;
                reactContext = null;
            }
            if (old != null) {
                for (NativeModule module : old.getNativeModules()) {
                    module.invalidate();
                }
                old.onHostDestroy();
            }
            start();
        });
    }

    @Override
    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
        ReactContext current = getCurrentReactContext();
        if (current != null) {
            current.onHostResume(activity);
        }
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (currentActivity.get() != activity) {
            return;
        }
        currentActivity = new WeakReference<>(null);
        ReactContext current = getCurrentReactContext();
        if (current != null) {
            current.onHostDestroy();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        ReactContext current = getCurrentReactContext();
        Activity activity = currentActivity.get();
        if (current != null && activity != null) {
            current.onNewIntent(activity, intent);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ReactContext current = getCurrentReactContext();
        if (current != null) {
            current.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.remove(listener);
    }
}
