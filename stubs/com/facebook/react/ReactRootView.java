/* Stand-in for React Native (not served here, and it needs native libraries): written from the calls
 * that this app makes; see README "Stand-ins". */
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** The view the JavaScript app is drawn in: it names the app component and its initial properties. */
public class ReactRootView extends FrameLayout {
    private boolean fabric;
    private String jsModuleName;
    private Bundle appProperties;
    private ReactInstanceManager reactInstanceManager;

    public ReactRootView(Context context) {
        super(context);
    }

    public void setIsFabric(boolean fabric) {
        this.fabric = fabric;
    }

    public boolean isFabric() {
        return fabric;
    }

    /** Runs the app component moduleName with initialProperties (its launch options). */
    public void startReactApplication(ReactInstanceManager manager, String moduleName, Bundle initialProperties) {
        reactInstanceManager = manager;
        jsModuleName = moduleName;
        appProperties = initialProperties;
    }

    public String getJSModuleName() {
        return jsModuleName;
    }

    public Bundle getAppProperties() {
        return appProperties;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return reactInstanceManager;
    }
}
