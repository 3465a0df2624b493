/*
 * Registers a single SystemModule, constructed on the supplied React context, whenever the host
 * gathers native modules; the package provides no view managers.
 */
package cn.quaravio.silk.module.module_package;

import cn.quaravio.silk.module.SystemModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers SystemModule with the React host.
 */
public class SystemPackage implements ReactPackage {

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // A fresh list and module are made per call, so no SystemModule is reused between
        // contexts.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new SystemModule(reactContext));
        return modules;
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // The package offers no native views, so the immutable empty list is returned.
        return Collections.emptyList();
    }
}
