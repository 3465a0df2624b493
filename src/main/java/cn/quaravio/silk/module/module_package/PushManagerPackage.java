/*
 * Makes PushModule available to JavaScript: each request for native modules builds one PushModule
 * on the given context, and no view managers are supplied.
 */
package cn.quaravio.silk.module.module_package;

import cn.quaravio.silk.module.PushModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers PushModule with the React host.
 */
public class PushManagerPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        // PushModule's constructor creates a new PushManager for this context, so every call here
        // also makes another manager.
        modules.add(new PushModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // An immutable empty list, since no native UI belongs to this package.
        return Collections.emptyList();
    }
}
