/*
 * Adds a BleModule, built on the given React context, to the host's native modules, and registers
 * no view managers.
 */
package cn.quaravio.silk.morroway;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers BleModule with React Native.
 */
public class BleModulePackage implements ReactPackage {

  @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new BleModule is constructed on every call, bound to the context the host passes in.
    List<NativeModule> modules = new ArrayList<>();
    modules.add(new BleModule(reactContext));
    return modules;
  }

  @Override public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The immutable empty list, since this package provides no views.
    return Collections.emptyList();
  }
}
