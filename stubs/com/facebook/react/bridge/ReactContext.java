/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The context the modules live in. Events that modules emit through RCTDeviceEventEmitter go to
 * the listeners added with addEventListener: the JavaScript side's part in this host.
 */
public class ReactContext extends ContextWrapper {
    /** Receives the events that modules emit. */
    public interface EventListener {
        void onEvent(String eventName, Object data);
    }

    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<>();
    private final List<EventListener> eventListeners = new CopyOnWriteArrayList<>();
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> {
        for (EventListener listener : eventListeners) {
            listener.onEvent(eventName, data);
        }
    };

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            return (T) emitter;
        }
        throw new IllegalArgumentException("No JavaScript module " + jsInterface.getName());
    }

    /** Called by the host for each module its packages create: the module is then found by its name. */
    public void registerNativeModule(NativeModule module) {
        synchronized (nativeModules) {
            nativeModules.put(module.getName(), module);
        }
    }

    public NativeModule getNativeModule(String moduleName) {
        synchronized (nativeModules) {
            return nativeModules.get(moduleName);
        }
    }

    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        for (NativeModule module : getNativeModules()) {
            if (nativeModuleInterface.isInstance(module)) {
                return nativeModuleInterface.cast(module);
            }
        }
        return null;
    }

    public Collection<NativeModule> getNativeModules() {
        synchronized (nativeModules) {
            return new ArrayList<>(nativeModules.values());
        }
    }

    /** The JavaScript side of this host is the listeners above: it is there as long as the context. */
    public boolean hasActiveReactInstance() {
        return true;
    }

    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.remove(listener);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public boolean hasCurrentActivity() {
        return currentActivity.get() != null;
    }

    /** Called by the host activity as it resumes. */
    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    /** Called by the host activity as it is destroyed. */
    public void onHostDestroy() {
        currentActivity = new WeakReference<>(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        currentActivity = new WeakReference<>(activity);
        for (ActivityEventListener listener : activityEventListeners) {
            listener.onNewIntent(intent);
        }
    }
}
