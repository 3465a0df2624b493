/*
 * Registers this library with React Native: it exposes one native module, a TcpSocketModuleBak
 * built on the app's context, and no view managers.
 */
package com.galnevan.react.tcpsocket;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import androidx.annotation.NonNull;

@SuppressWarnings("unused")
public class TcpSocketPackage implements ReactPackage {
    @Override
    public @NonNull List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        //noinspection ArraysAsListWithZeroOrOneArgument
        return Arrays.<NativeModule>asList(new TcpSocketModuleBak(reactContext));
    }

    /**
     * Returns an empty list because the package adds no UI, only the native module.
     */
    @Override
    public @NonNull List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
